// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
