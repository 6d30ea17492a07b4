// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.NamespacedKey;

public class ShapelessRecipe implements Recipe {
    private final ItemStack result;
    private final List<RecipeChoice> ingredients = new ArrayList<>();

    public ShapelessRecipe(NamespacedKey key, ItemStack result) {
        this.result = result;
    }

    /**
     * There is no limit here, while Paper's throws past nine ingredients.
     */
    public ShapelessRecipe addIngredient(RecipeChoice ingredient) {
        ingredients.add(ingredient);
        return this;
    }

    public List<RecipeChoice> getChoiceList() {
        return new ArrayList<>(ingredients);
    }

    @Override
    public ItemStack getResult() {
        return result;
    }
}
