// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit;

public interface WorldBorder {
    double getSize();
}
