// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

public class StonecuttingRecipe implements Recipe {
    private final ItemStack result;
    private final RecipeChoice input;

    /**
     * The key is ignored here, unlike Paper's recipe.
     */
    public StonecuttingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input) {
        this.result = result;
        this.input = input;
    }

    public RecipeChoice getInputChoice() {
        return input;
    }

    @Override
    public ItemStack getResult() {
        return result;
    }
}
