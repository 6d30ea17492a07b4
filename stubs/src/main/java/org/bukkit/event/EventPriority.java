// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit.event;

/** Handlers run in this order, MONITOR last. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
