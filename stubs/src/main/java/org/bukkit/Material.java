// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit;

/**
 * Block and item types (1.8 names). Codes: 'b' block, 'i' item (stack 64), 'p' item (stack 16),
 * 's' item (stack 1); a number is the durability of a tool or armour piece (stack 1).
 */
public enum Material {
    AIR('b'), STONE('b'), GRASS('b'), DIRT('b'), COBBLESTONE('b'), WOOD('b'), SAPLING('b'),
    BEDROCK('b'), WATER('b'), STATIONARY_WATER('b'), LAVA('b'), STATIONARY_LAVA('b'), SAND('b'),
    GRAVEL('b'), GOLD_ORE('b'), IRON_ORE('b'), COAL_ORE('b'), LOG('b'), LEAVES('b'), SPONGE('b'),
    GLASS('b'), LAPIS_BLOCK('b'), DISPENSER('b'), SANDSTONE('b'), BED_BLOCK('b'), WEB('b'),
    LONG_GRASS('b'), WOOL('b'), YELLOW_FLOWER('b'), RED_ROSE('b'), GOLD_BLOCK('b'), IRON_BLOCK('b'),
    DOUBLE_STEP('b'), STEP('b'), BRICK('b'), TNT('b'), BOOKSHELF('b'), MOSSY_COBBLESTONE('b'),
    OBSIDIAN('b'), TORCH('b'), FIRE('b'), MOB_SPAWNER('b'), WOOD_STAIRS('b'), CHEST('b'),
    DIAMOND_ORE('b'), DIAMOND_BLOCK('b'), WORKBENCH('b'), SOIL('b'), FURNACE('b'),
    BURNING_FURNACE('b'), LADDER('b'), COBBLESTONE_STAIRS('b'), LEVER('b'), STONE_PLATE('b'),
    WOOD_PLATE('b'), REDSTONE_ORE('b'), REDSTONE_TORCH_OFF('b'), REDSTONE_TORCH_ON('b'),
    STONE_BUTTON('b'), SNOW('b'), ICE('b'), SNOW_BLOCK('b'), CACTUS('b'), CLAY('b'), FENCE('b'),
    PUMPKIN('b'), NETHERRACK('b'), SOUL_SAND('b'), GLOWSTONE('b'), PORTAL('b'), JACK_O_LANTERN('b'),
    STAINED_GLASS('b'), TRAP_DOOR('b'), SMOOTH_BRICK('b'), IRON_FENCE('b'), THIN_GLASS('b'),
    MELON_BLOCK('b'), VINE('b'), FENCE_GATE('b'), NETHER_BRICK('b'), ENDER_STONE('b'),
    ENCHANTMENT_TABLE('b'), BREWING_STAND('b'), ENDER_PORTAL_FRAME('b'), DRAGON_EGG('b'),
    EMERALD_ORE('b'), ENDER_CHEST('b'), TRIPWIRE_HOOK('b'), TRIPWIRE('b'), EMERALD_BLOCK('b'),
    BEACON('b'), SKULL('b'), ANVIL('b'), TRAPPED_CHEST('b'), REDSTONE_BLOCK('b'), QUARTZ_BLOCK('b'),
    HOPPER('b'), DROPPER('b'), STAINED_CLAY('b'), STAINED_GLASS_PANE('b'), LOG_2('b'),
    SLIME_BLOCK('b'), BARRIER('b'), IRON_TRAPDOOR('b'), PRISMARINE('b'), SEA_LANTERN('b'),
    HAY_BLOCK('b'), CARPET('b'), HARD_CLAY('b'), COAL_BLOCK('b'), PACKED_ICE('b'),
    RED_SANDSTONE('b'),

    IRON_SPADE(250), IRON_PICKAXE(250), IRON_AXE(250), FLINT_AND_STEEL(64), APPLE('i'), BOW(384),
    ARROW('i'), COAL('i'), DIAMOND('i'), IRON_INGOT('i'), GOLD_INGOT('i'), IRON_SWORD(250),
    WOOD_SWORD(59), WOOD_SPADE(59), WOOD_PICKAXE(59), WOOD_AXE(59), STONE_SWORD(131),
    STONE_SPADE(131), STONE_PICKAXE(131), STONE_AXE(131), DIAMOND_SWORD(1561), DIAMOND_SPADE(1561),
    DIAMOND_PICKAXE(1561), DIAMOND_AXE(1561), STICK('i'), BOWL('i'), MUSHROOM_SOUP('s'),
    GOLD_SWORD(32), GOLD_SPADE(32), GOLD_PICKAXE(32), GOLD_AXE(32), STRING('i'), FEATHER('i'),
    SULPHUR('i'), WOOD_HOE(59), STONE_HOE(131), IRON_HOE(250), DIAMOND_HOE(1561), GOLD_HOE(32),
    SEEDS('i'), WHEAT('i'), BREAD('i'), LEATHER_HELMET(55), LEATHER_CHESTPLATE(80),
    LEATHER_LEGGINGS(75), LEATHER_BOOTS(65), CHAINMAIL_HELMET(165), CHAINMAIL_CHESTPLATE(240),
    CHAINMAIL_LEGGINGS(225), CHAINMAIL_BOOTS(195), IRON_HELMET(165), IRON_CHESTPLATE(240),
    IRON_LEGGINGS(225), IRON_BOOTS(195), DIAMOND_HELMET(363), DIAMOND_CHESTPLATE(528),
    DIAMOND_LEGGINGS(495), DIAMOND_BOOTS(429), GOLD_HELMET(77), GOLD_CHESTPLATE(112),
    GOLD_LEGGINGS(105), GOLD_BOOTS(91), FLINT('i'), PORK('i'), GRILLED_PORK('i'), PAINTING('i'),
    GOLDEN_APPLE('i'), SIGN('p'), WOOD_DOOR('i'), BUCKET('p'), WATER_BUCKET('s'), LAVA_BUCKET('s'),
    SADDLE('s'), IRON_DOOR('i'), REDSTONE('i'), SNOW_BALL('p'), BOAT('s'), LEATHER('i'),
    MILK_BUCKET('s'), CLAY_BRICK('i'), CLAY_BALL('i'), SUGAR_CANE('i'), PAPER('i'), BOOK('i'),
    SLIME_BALL('i'), EGG('p'), COMPASS('i'), FISHING_ROD(64), WATCH('i'), GLOWSTONE_DUST('i'),
    RAW_FISH('i'), COOKED_FISH('i'), INK_SACK('i'), BONE('i'), SUGAR('i'), CAKE('s'), BED('s'),
    COOKIE('i'), MAP('i'), SHEARS(238), MELON('i'), RAW_BEEF('i'), COOKED_BEEF('i'),
    RAW_CHICKEN('i'), COOKED_CHICKEN('i'), ROTTEN_FLESH('i'), ENDER_PEARL('p'), BLAZE_ROD('i'),
    GHAST_TEAR('i'), GOLD_NUGGET('i'), NETHER_STALK('i'), POTION('s'), GLASS_BOTTLE('i'),
    SPIDER_EYE('i'), FERMENTED_SPIDER_EYE('i'), BLAZE_POWDER('i'), MAGMA_CREAM('i'),
    BREWING_STAND_ITEM('i'), EYE_OF_ENDER('i'), SPECKLED_MELON('i'), MONSTER_EGG('i'),
    EXP_BOTTLE('i'), FIREBALL('i'), BOOK_AND_QUILL('s'), WRITTEN_BOOK('p'), EMERALD('i'),
    ITEM_FRAME('i'), CARROT_ITEM('i'), POTATO_ITEM('i'), BAKED_POTATO('i'), GOLDEN_CARROT('i'),
    SKULL_ITEM('i'), NETHER_STAR('i'), PUMPKIN_PIE('i'), FIREWORK('i'), ENCHANTED_BOOK('s'),
    NETHER_BRICK_ITEM('i'), QUARTZ('i'), PRISMARINE_SHARD('i'), PRISMARINE_CRYSTALS('i'),
    NAME_TAG('i'), ARMOR_STAND('p'), LEASH('i');

    private final boolean block;
    private final int maxStack;
    private final short maxDurability;

    Material(char kind) {
        this.block = kind == 'b';
        this.maxStack = kind == 'p' ? 16 : kind == 's' ? 1 : 64;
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

    public static Material getMaterial(String name) {
        try {
            return name == null ? null : valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Looks a name up leniently: case, spaces, hyphens and a "minecraft:" prefix are ignored. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String n = name.trim().toUpperCase(java.util.Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring("MINECRAFT:".length());
        n = n.replaceAll("[ \\-]+", "_");
        return getMaterial(n);
    }
}
