// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
