// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
// The stand-in server's materials: a few dozen, with families (logs, planks, wool, pickaxes) of three
// or more members and the tools' real durabilities.
package org.bukkit;

import java.util.Locale;

public enum Material implements Keyed {
    AIR, STONE, COBBLESTONE, GRASS_BLOCK, DIRT, SAND, GLASS, BEDROCK, NETHERRACK, END_STONE,
    OAK_LOG, SPRUCE_LOG, BIRCH_LOG, OAK_PLANKS, SPRUCE_PLANKS, BIRCH_PLANKS, STICK, CRAFTING_TABLE,
    WHITE_WOOL, RED_WOOL, BLUE_WOOL, WHITE_BED, COAL, CHARCOAL, TORCH, RAW_IRON, IRON_INGOT, DIAMOND,
    NETHERITE_INGOT, NETHERITE_UPGRADE_SMITHING_TEMPLATE, STONE_BRICKS, STONE_SLAB, WHEAT, BREAD,
    WOODEN_PICKAXE(59), STONE_PICKAXE(131), IRON_PICKAXE(250), DIAMOND_PICKAXE(1561),
    NETHERITE_PICKAXE(2031), IRON_SWORD(250), DIAMOND_SWORD(1561);

    private final short maxDurability;

    Material() {
        this(0);
    }

    Material(int maxDurability) {
        this.maxDurability = (short) maxDurability;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public boolean isLegacy() {
        return false;
    }

    public boolean isItem() {
        return true;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public short getMaxDurability() {
        return maxDurability;
    }

    /** Accepts "oak_planks", "minecraft:oak_planks" or "Oak Planks"; null when there is none. */
    public static Material matchMaterial(String name) {
        String n = name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").trim().replaceAll("\\s+", "_");
        for (Material m : values()) {
            if (m.name().equals(n)) {
                return m;
            }
        }
        return null;
    }
}
