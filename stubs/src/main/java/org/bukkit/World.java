// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit;

import java.util.Collection;

import org.bukkit.block.Block;
import org.bukkit.generator.structure.GeneratedStructure;

public interface World {
    String getName();

    Environment getEnvironment();

    long getTime();

    long getFullTime();

    Location getSpawnLocation();

    boolean isThundering();

    boolean hasStorm();

    Difficulty getDifficulty();

    boolean isHardcore();

    boolean getPVP();

    <T> T getGameRuleValue(GameRule<T> rule);

    WorldBorder getWorldBorder();

    int getViewDistance();

    int getHighestBlockYAt(Location location);

    Collection<GeneratedStructure> getStructures(int x, int z);

    Block getBlockAt(Location location);

    Chunk getChunkAt(Location location);

    /**
     * Paper's Environment also has CUSTOM, which this stub leaves out.
     */
    enum Environment {
        NORMAL, NETHER, THE_END
    }
}
