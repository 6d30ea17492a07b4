// Part of the stand-in Paper server (see README): its recipes (one or more of every kind AskAI
// formats; bedrock, dirt and others have none) and its advancements (two tabs of parent chains, and
// one recipe unlock without a display).
package standin;

import io.papermc.paper.advancement.AdvancementDisplay;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.RecipeChoice.MaterialChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.SmithingTransformRecipe;
import org.bukkit.inventory.StonecuttingRecipe;

import static org.bukkit.Material.*;

final class Data {
    static final List<Recipe> RECIPES = new ArrayList<>();
    static final List<Advancement> ADVANCEMENTS = new ArrayList<>();

    private static final MaterialChoice PLANKS = new MaterialChoice(OAK_PLANKS, SPRUCE_PLANKS, BIRCH_PLANKS);

    /** An advancement and, when it has one, its own display. */
    record Adv(NamespacedKey getKey, Advancement getParent, Component title, Component description,
               boolean shown, boolean doesAnnounceToChat) implements Advancement, AdvancementDisplay {
        @Override
        public AdvancementDisplay getDisplay() {
            return shown ? this : null;
        }

        @Override
        public boolean isHidden() {
            // Always false here, while Paper gives each advancement's own hidden flag.
            return false;
        }
    }

    private Data() {
    }

    static {
        Material[][] woods = {{OAK_LOG, OAK_PLANKS}, {SPRUCE_LOG, SPRUCE_PLANKS}, {BIRCH_LOG, BIRCH_PLANKS}};
        for (Material[] w : woods) {
            RECIPES.add(new ShapelessRecipe(w[1].getKey(), new ItemStack(w[1], 4)).addIngredient(new MaterialChoice(w[0])));
        }
        shaped(CRAFTING_TABLE, 1, PLANKS, "##", "##");
        shaped(STICK, 4, PLANKS, "#", "#");
        shaped(TORCH, 4, new MaterialChoice(COAL, CHARCOAL), "#", "S");
        shaped(WOODEN_PICKAXE, 1, PLANKS, "###", " S ", " S ");
        shaped(STONE_PICKAXE, 1, new MaterialChoice(COBBLESTONE), "###", " S ", " S ");
        shaped(IRON_PICKAXE, 1, new MaterialChoice(IRON_INGOT), "###", " S ", " S ");
        shaped(DIAMOND_PICKAXE, 1, new MaterialChoice(DIAMOND), "###", " S ", " S ");
        shaped(IRON_SWORD, 1, new MaterialChoice(IRON_INGOT), "#", "#", "S");
        shaped(DIAMOND_SWORD, 1, new MaterialChoice(DIAMOND), "#", "#", "S");
        shaped(STONE_BRICKS, 4, new MaterialChoice(STONE), "##", "##");
        shaped(STONE_SLAB, 6, new MaterialChoice(STONE), "###");
        shaped(BREAD, 1, new MaterialChoice(WHEAT), "###");
        RECIPES.add(new ShapedRecipe(WHITE_BED.getKey(), new ItemStack(WHITE_BED)).shape("WWW", "###")
                .setIngredient('W', new MaterialChoice(WHITE_WOOL)).setIngredient('#', PLANKS));
        RECIPES.add(new SmithingTransformRecipe(NETHERITE_PICKAXE.getKey(), new ItemStack(NETHERITE_PICKAXE),
                new RecipeChoice.ExactChoice(new ItemStack(NETHERITE_UPGRADE_SMITHING_TEMPLATE)),
                new MaterialChoice(DIAMOND_PICKAXE), new MaterialChoice(NETHERITE_INGOT)));
        RECIPES.add(new FurnaceRecipe(IRON_INGOT.getKey(), new ItemStack(IRON_INGOT), new MaterialChoice(RAW_IRON), 0.7f, 200));
        RECIPES.add(new BlastingRecipe(NamespacedKey.minecraft("iron_ingot_from_blasting_raw_iron"),
                new ItemStack(IRON_INGOT), new MaterialChoice(RAW_IRON), 0.7f, 100));
        RECIPES.add(new FurnaceRecipe(GLASS.getKey(), new ItemStack(GLASS), new MaterialChoice(SAND), 0.1f, 200));
        RECIPES.add(new FurnaceRecipe(STONE.getKey(), new ItemStack(STONE), new MaterialChoice(COBBLESTONE), 0.1f, 200));
        RECIPES.add(new FurnaceRecipe(CHARCOAL.getKey(), new ItemStack(CHARCOAL),
                new MaterialChoice(OAK_LOG, SPRUCE_LOG, BIRCH_LOG), 0.15f, 200));
        RECIPES.add(new StonecuttingRecipe(NamespacedKey.minecraft("stone_bricks_from_stonecutting"),
                new ItemStack(STONE_BRICKS), new MaterialChoice(STONE)));
        RECIPES.add(new StonecuttingRecipe(NamespacedKey.minecraft("stone_slab_from_stonecutting"),
                new ItemStack(STONE_SLAB, 2), new MaterialChoice(STONE)));

        Adv story = adv("story/root", null, "Minecraft", "The heart and story of the game", false);
        Adv stone = adv("story/mine_stone", story, "Stone Age", "Mine Stone with your new Pickaxe", true);
        Adv upgrade = adv("story/upgrade_tools", stone, "Getting an Upgrade", "Construct a better Pickaxe", true);
        Adv iron = adv("story/smelt_iron", upgrade, "Acquire Hardware", "Smelt an Iron Ingot", true);
        adv("story/iron_tools", iron, "Isn't It Iron Pick", "Upgrade your Pickaxe", true);
        Adv husbandry = adv("husbandry/root", null, "Husbandry", "The world is full of friends and food", false);
        adv("husbandry/plant_seed", husbandry, "A Seedy Place", "Plant a seed and watch it grow", true);
        ADVANCEMENTS.add(new Adv(NamespacedKey.minecraft("recipes/decorations/crafting_table"), null,
                null, null, false, false));
    }

    /** A shaped recipe whose '#' is the given choice and 'S' a stick. */
    private static void shaped(Material result, int amount, RecipeChoice main, String... rows) {
        // 'S' is set even when the rows have no S, as for the crafting table; the stub
        // ShapedRecipe keeps it, while Paper's setIngredient throws for a symbol that is not in
        // the shape.
        RECIPES.add(new ShapedRecipe(result.getKey(), new ItemStack(result, amount)).shape(rows)
                .setIngredient('#', main).setIngredient('S', new MaterialChoice(STICK)));
    }

    private static Adv adv(String key, Adv parent, String title, String description, boolean announce) {
        Adv a = new Adv(NamespacedKey.minecraft(key), parent, Component.text(title), Component.text(description),
                true, announce);
        ADVANCEMENTS.add(a);
        return a;
    }
}
