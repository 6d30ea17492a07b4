// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

public class SmithingTransformRecipe implements Recipe {
    private final ItemStack result;
    private final RecipeChoice template;
    private final RecipeChoice base;
    private final RecipeChoice addition;

    /**
     * The key is dropped here, while Paper's recipe keeps it for getKey.
     */
    public SmithingTransformRecipe(NamespacedKey key, ItemStack result, RecipeChoice template,
                                   RecipeChoice base, RecipeChoice addition) {
        this.result = result;
        this.template = template;
        this.base = base;
        this.addition = addition;
    }

    public RecipeChoice getTemplate() {
        return template;
    }

    public RecipeChoice getBase() {
        return base;
    }

    public RecipeChoice getAddition() {
        return addition;
    }

    @Override
    public ItemStack getResult() {
        return result;
    }
}
