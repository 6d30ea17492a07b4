// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit.advancement;

public interface AdvancementProgress {
    boolean isDone();
}
