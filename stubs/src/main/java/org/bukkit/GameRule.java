// Paper 1.21.4 API stand-in: only what AskAI calls (see README).
package org.bukkit;

/**
 * These rules carry no name or value type, unlike Bukkit's game rules.
 */
public final class GameRule<T> {
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>();
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>();
    public static final GameRule<Boolean> NATURAL_REGENERATION = new GameRule<>();
    public static final GameRule<Boolean> DO_FIRE_TICK = new GameRule<>();
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>();
    public static final GameRule<Boolean> DO_INSOMNIA = new GameRule<>();
    public static final GameRule<Integer> PLAYERS_SLEEPING_PERCENTAGE = new GameRule<>();

    private GameRule() {
    }
}
