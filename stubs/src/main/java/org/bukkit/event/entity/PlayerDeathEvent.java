// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit.event.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerDeathEvent extends Event {
    private final Player player;
    private final Component deathMessage;

    public PlayerDeathEvent(Player player, Component deathMessage) {
        this.player = player;
        this.deathMessage = deathMessage;
    }

    public Player getPlayer() {
        return player;
    }

    /**
     * Unlike Paper's, this event cannot be cancelled.
     */
    public Component deathMessage() {
        return deathMessage;
    }
}
