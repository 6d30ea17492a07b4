// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.Material;

public interface RecipeChoice {

    class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        /**
         * An empty choice is accepted here, while Paper's constructor throws on one.
         */
        public MaterialChoice(Material... choices) {
            this.choices = List.of(choices);
        }

        public List<Material> getChoices() {
            return choices;
        }
    }

    class ExactChoice implements RecipeChoice {
        private final List<ItemStack> choices;

        public ExactChoice(ItemStack... stacks) {
            this.choices = List.of(stacks);
        }

        public List<ItemStack> getChoices() {
            return choices;
        }
    }
}
