/*
 * Places, finds and removes two-block beds through the legacy block data API (the BED_BLOCK
 * material and Bed material data). placeBed turns a yaw into a horizontal face, sets the head
 * block at the location and the foot block one step behind it, and writes the facing and a head
 * flag into each. getOtherBedHalf reads those values back to find the partner block. breakBed uses
 * that partner to clear both halves to air.
 */
package com.galranix;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/**
 * 床方块工具类
 */
@SuppressWarnings("deprecation")
public final class BedUtils {

    /** 判断方块是否为床（BED_BLOCK） */
    public static boolean isBed(Block block) {
        return block != null && block.getType() == Material.BED_BLOCK;
    }

    /**
     * 在指定位置放置床：由 location 的 yaw 推算朝向，先放枕头，再放床尾
     * 枕头在 location，床尾在朝向的反方向
     */
    public static void placeBed(Location location) {
        if (location == null) return;
        BlockFace facing = yawToFace(location.getYaw());
        Block head = location.getBlock();
        // The type is set first so that the state read in applyBedData holds Bed data.
        head.setType(Material.BED_BLOCK);
        applyBedData(head, facing, true);

        // The foot goes opposite the facing; for example, EAST puts the foot one block west of the
        // head.
        Block foot = head.getRelative(facing.getOppositeFace());
        foot.setType(Material.BED_BLOCK);
        applyBedData(foot, facing, false);
    }

    /** 写入床的朝向方向与枕/足标志 */
    private static void applyBedData(Block block, BlockFace facing, boolean isHead) {
        // If the data is not a Bed, nothing is written and no error is raised, so the block keeps
        // its default data.
        org.bukkit.block.BlockState state = block.getState();
        org.bukkit.material.MaterialData data = state.getData();
        if (data instanceof org.bukkit.material.Bed) {
            org.bukkit.material.Bed bd = (org.bukkit.material.Bed) data;
            bd.setFacingDirection(facing);
            bd.setHeadOfBed(isHead);
            state.setData(bd);
            state.update();
        }
    }

    /**
     * 获取床的另一半方块(根据朝向推算)
     */
    public static Block getOtherBedHalf(Block block) {
        if (!isBed(block)) return null;
        org.bukkit.block.BlockState state = block.getState();
        org.bukkit.material.MaterialData data = state.getData();
        if (!(data instanceof org.bukkit.material.Bed)) return null;
        org.bukkit.material.Bed bd = (org.bukkit.material.Bed) data;

        BlockFace facing = bd.getFacing();
        // A head half's partner lies behind it (opposite the facing), and a foot half's partner
        // lies in front of it.
        return bd.isHeadOfBed() ? block.getRelative(facing.getOppositeFace()) : block.getRelative(facing);
    }

    /**
     * 破坏床(清除两半)
     */
    public static void breakBed(Block block) {
        if (!isBed(block)) return;

        Block other = getOtherBedHalf(block);
        // The partner is looked up before clearing, because once the block is air its Bed data can
        // no longer be read.
        block.setType(Material.AIR);
        if (other != null && isBed(other)) {
            other.setType(Material.AIR);
        }
    }

    /**
     * 由 yaw 角推算水平朝向：枕头朝向由此决定
     */
    public static BlockFace yawToFace(float yaw) {
        // The ranges are half-open. Yaw 0 gives -90, then 270, which is NORTH. Yaw 90 gives 0,
        // which is EAST. Yaw 180 gives 90, which is SOUTH. Yaw 270 gives 180, which is WEST.
        double a = ((double) (yaw - 90)) % 360;
        if (a < 0) a += 360;
        if (a >= 45 && a < 135) return BlockFace.SOUTH;
        if (a >= 135 && a < 225) return BlockFace.WEST;
        if (a >= 225 && a < 315) return BlockFace.NORTH;
        return BlockFace.EAST;
    }
}
