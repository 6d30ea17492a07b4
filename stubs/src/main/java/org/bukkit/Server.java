// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.kyori.adventure.audience.ForwardingAudience;

import org.bukkit.advancement.Advancement;
import org.bukkit.command.CommandMap;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server extends ForwardingAudience {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    String getMinecraftVersion();

    Collection<? extends Player> getOnlinePlayers();

    CommandMap getCommandMap();

    List<Recipe> getRecipesFor(ItemStack result);

    Iterator<Advancement> advancementIterator();

    List<World> getWorlds();

    double[] getTPS();

    double getAverageTickTime();

    int getMaxPlayers();
}
