// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.material;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;

/**
 * Bed block data: the low two bits are the direction from foot to head (0 south, 1 west,
 * 2 north, 3 east), bit 8 marks the head half.
 */
public class Bed extends MaterialData {
    public Bed(BlockFace direction) {
        super(Material.BED_BLOCK, (byte) 0);
        setFacingDirection(direction);
    }

    public Bed(byte data) {
        super(Material.BED_BLOCK, data);
    }

    public boolean isHeadOfBed() {
        return (getData() & 0x8) != 0;
    }

    public void setHeadOfBed(boolean head) {
        setData((byte) (head ? (getData() | 0x8) : (getData() & ~0x8)));
    }

    public BlockFace getFacing() {
        switch (getData() & 0x3) {
            case 0: return BlockFace.SOUTH;
            case 1: return BlockFace.WEST;
            case 2: return BlockFace.NORTH;
            default: return BlockFace.EAST;
        }
    }

    public void setFacingDirection(BlockFace face) {
        int dir;
        switch (face) {
            case SOUTH: dir = 0; break;
            case WEST: dir = 1; break;
            case NORTH: dir = 2; break;
            case EAST: dir = 3; break;
            default: throw new IllegalArgumentException("Bed cannot face " + face);
        }
        setData((byte) ((getData() & 0x8) | dir));
    }

    @Override
    public String toString() {
        return (isHeadOfBed() ? "BED head" : "BED foot") + " facing " + getFacing();
    }
}
