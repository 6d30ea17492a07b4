// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOp();

    boolean isOnline();

    long getFirstPlayed();

    boolean hasPlayedBefore();

    int getStatistic(Statistic statistic);
}
