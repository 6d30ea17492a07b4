// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum EntityType implements Keyed {
    PLAYER, ZOMBIE, SKELETON, CREEPER, COW, SHEEP, PIG, WOLF, VILLAGER;

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
