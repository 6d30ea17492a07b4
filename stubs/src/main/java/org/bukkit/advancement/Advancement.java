// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit.advancement;

import io.papermc.paper.advancement.AdvancementDisplay;

import org.bukkit.Keyed;

public interface Advancement extends Keyed {
    AdvancementDisplay getDisplay();

    Advancement getParent();
}
