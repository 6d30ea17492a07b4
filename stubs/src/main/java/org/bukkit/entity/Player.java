// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

/**
 * Paper reaches LivingEntity and AnimalTamer through HumanEntity, which this stub lacks.
 */
public interface Player extends LivingEntity, OfflinePlayer, CommandSender, AnimalTamer {
    boolean canSee(Player player);

    PlayerInventory getInventory();

    GameMode getGameMode();

    int getFoodLevel();

    int getLevel();

    int getPing();

    Location getRespawnLocation();

    Location getLastDeathLocation();

    AdvancementProgress getAdvancementProgress(Advancement advancement);
}
