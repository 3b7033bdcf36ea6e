// Stand-in for the Paper API: only what SimpleEconommy calls.
package org.bukkit;

import java.util.List;

/**
 * A small selection of item types: the ones the plugin names plus common shop goods. Stack sizes
 * follow from the name, so adding a constant needs no other change.
 */
public enum Material {
    AIR, CAVE_AIR, VOID_AIR,

    // Blocks
    STONE, COBBLESTONE, DIRT, GRASS_BLOCK, SAND, GRAVEL, OAK_LOG, OAK_PLANKS, GLASS, OBSIDIAN,
    IRON_BLOCK, GOLD_BLOCK, DIAMOND_BLOCK, EMERALD_BLOCK, WHITE_WOOL, TORCH, CHEST, ENDER_CHEST,
    CRAFTING_TABLE, ANVIL, HOPPER, COMPARATOR, TARGET, BARRIER, LIME_CONCRETE, RED_CONCRETE,
    BLACK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE,
    OAK_SIGN,

    // Materials and food
    COAL, IRON_INGOT, GOLD_INGOT, DIAMOND, EMERALD, LAPIS_LAZULI, REDSTONE, NETHERITE_INGOT,
    WHEAT, BREAD, APPLE, GOLDEN_APPLE, CARROT, POTATO, BEEF, COOKED_BEEF, CHICKEN, COOKED_CHICKEN,
    SUGAR_CANE, STICK, STRING, FEATHER, LEATHER, BONE, PAPER, BOOK, EXPERIENCE_BOTTLE, NAME_TAG,
    ENDER_PEARL, SNOWBALL, EGG, ARROW,

    // Tools, weapons and armour
    BOW, FISHING_ROD, SHEARS, IRON_SWORD, IRON_PICKAXE, IRON_AXE, IRON_SHOVEL, DIAMOND_SWORD,
    DIAMOND_PICKAXE, DIAMOND_AXE, DIAMOND_SHOVEL, DIAMOND_HOE, NETHERITE_SWORD, IRON_HELMET,
    IRON_CHESTPLATE, IRON_LEGGINGS, IRON_BOOTS, DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS,
    DIAMOND_BOOTS, ENCHANTED_BOOK, WRITABLE_BOOK;

    private static final List<String> UNSTACKABLE_SUFFIXES = List.of("_SWORD", "_PICKAXE", "_AXE",
            "_SHOVEL", "_HOE", "_HELMET", "_CHESTPLATE", "_LEGGINGS", "_BOOTS");
    private static final List<String> UNSTACKABLE = List.of("BOW", "FISHING_ROD", "SHEARS",
            "ENCHANTED_BOOK", "WRITABLE_BOOK");
    private static final List<String> STACK_OF_16 = List.of("ENDER_PEARL", "SNOWBALL", "EGG");

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    /** The air kinds are the only constants here that cannot be held as an item. */
    public boolean isItem() {
        return !isAir();
    }

    public int getMaxStackSize() {
        String name = name();
        if (UNSTACKABLE.contains(name) || UNSTACKABLE_SUFFIXES.stream().anyMatch(name::endsWith)) {
            return 1;
        }
        if (STACK_OF_16.contains(name) || name.endsWith("_SIGN")) {
            return 16;
        }
        return 64;
    }
}
