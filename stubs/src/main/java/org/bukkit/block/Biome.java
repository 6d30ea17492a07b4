// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit.block;

import org.bukkit.Keyed;

public interface Biome extends Keyed {
}
