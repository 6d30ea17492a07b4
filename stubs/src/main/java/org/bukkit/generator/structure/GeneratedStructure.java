// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit.generator.structure;

import org.bukkit.util.BoundingBox;

public interface GeneratedStructure {
    Structure getStructure();

    BoundingBox getBoundingBox();
}
