// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public interface Block {
    Material getType();

    Biome getBiome();

    Location getLocation();

    byte getLightLevel();

    byte getLightFromBlocks();

    byte getLightFromSky();
}
