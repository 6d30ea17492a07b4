// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit;

public enum Statistic {
    PLAY_ONE_MINUTE, DEATHS, MOB_KILLS, PLAYER_KILLS, TIME_SINCE_DEATH
}
