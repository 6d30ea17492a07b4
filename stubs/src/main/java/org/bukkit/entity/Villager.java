// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit.entity;

import org.bukkit.Keyed;

public interface Villager extends Ageable {
    Profession getProfession();

    int getVillagerLevel();

    interface Profession extends Keyed {
    }
}
