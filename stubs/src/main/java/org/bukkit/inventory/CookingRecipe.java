// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

public abstract class CookingRecipe<T extends CookingRecipe<T>> implements Recipe {
    private final ItemStack result;
    private final RecipeChoice input;

    /**
     * Drops the key, experience and cooking time, which Paper's recipe keeps.
     */
    public CookingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input, float experience, int cookingTime) {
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
