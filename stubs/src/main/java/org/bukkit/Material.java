// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit;

/**
 * Block and item types (1.8 names) that the plug-in, its configs and tests name. Codes: 'b' block,
 * 'i' item (stack 64), 's' item (stack 1); a number is the durability of a tool or armour piece (stack 1).
 */
public enum Material {
    AIR('b'), STONE('b'), COBBLESTONE('b'), WOOD('b'), WATER('b'), STATIONARY_WATER('b'), LAVA('b'),
    STATIONARY_LAVA('b'), GLASS('b'), DISPENSER('b'), BED_BLOCK('b'), WOOL('b'), TNT('b'),
    OBSIDIAN('b'), CHEST('b'), FURNACE('b'), BURNING_FURNACE('b'), REDSTONE_TORCH_ON('b'),
    CLAY('b'), STAINED_GLASS('b'), THIN_GLASS('b'), ENDER_STONE('b'), ENDER_CHEST('b'),
    TRIPWIRE_HOOK('b'), EMERALD_BLOCK('b'), TRAPPED_CHEST('b'), REDSTONE_BLOCK('b'), HOPPER('b'),
    DROPPER('b'), STAINED_CLAY('b'), STAINED_GLASS_PANE('b'), BARRIER('b'),

    IRON_PICKAXE(250), IRON_AXE(250), ARROW('i'), DIAMOND('i'), IRON_INGOT('i'), GOLD_INGOT('i'),
    IRON_SWORD(250), WOOD_SWORD(59), WOOD_PICKAXE(59), WOOD_AXE(59), STONE_SWORD(131),
    STONE_PICKAXE(131), STONE_AXE(131), DIAMOND_SWORD(1561), DIAMOND_PICKAXE(1561), DIAMOND_AXE(1561),
    GOLD_PICKAXE(32), LEATHER_HELMET(55), LEATHER_CHESTPLATE(80), LEATHER_LEGGINGS(75),
    LEATHER_BOOTS(65), CHAINMAIL_LEGGINGS(225), CHAINMAIL_BOOTS(195), IRON_CHESTPLATE(240),
    IRON_LEGGINGS(225), IRON_BOOTS(195), DIAMOND_CHESTPLATE(528), DIAMOND_LEGGINGS(495),
    DIAMOND_BOOTS(429), REDSTONE('i'), LEATHER('i'), PAPER('i'), BOOK('i'), COMPASS('i'), BONE('i'),
    BED('s'), SHEARS(238), POTION('s'), EMERALD('i'), SKULL_ITEM('i'), NETHER_STAR('i'), QUARTZ('i');

    private final boolean block;
    private final int maxStack;
    private final short maxDurability;

    Material(char kind) {
        this.block = kind == 'b';
        this.maxStack = kind == 's' ? 1 : 64;
        this.maxDurability = 0;
    }

    Material(int durability) {
        this.block = false;
        this.maxStack = 1;
        this.maxDurability = (short) durability;
    }

    public boolean isBlock() {
        return block;
    }

    public int getMaxStackSize() {
        return maxStack;
    }

    public short getMaxDurability() {
        return maxDurability;
    }

    /** Looks a name up leniently: case, spaces, hyphens and a "minecraft:" prefix are ignored. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String n = name.trim().toUpperCase(java.util.Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring("MINECRAFT:".length());
        try {
            return valueOf(n.replaceAll("[ \\-]+", "_"));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
