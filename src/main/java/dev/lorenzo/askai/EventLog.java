/*
 * Keeps a bounded in-memory log of joins, quits, deaths, announced advancements and, when enabled,
 * chat, and renders recent entries as one line with relative ages. Listener methods at MONITOR
 * priority build a text line and pass it to add. add drops hidden players and trims the oldest
 * entries to the current size limit. add and recent synchronize on the instance because both touch
 * the shared deque. Chat entries are handed to the main thread before they are added.
 */
package dev.lorenzo.askai;

import io.papermc.paper.advancement.AdvancementDisplay;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Rolling buffer of recent server activity (joins, leaves, deaths, advancements and optionally
 * chat).
 */
final class EventLog implements Listener {

    private record Entry(long time, String player, String text) {
    }

    private final Deque<Entry> entries = new ArrayDeque<>();
    /**
     * Read on every add, so a changed size takes effect at the next event; the limit is never
     * below five.
     */
    private final Supplier<Integer> size;
    /**
     * Checked on each chat event, so switching chat logging on or off applies immediately.
     */
    private final Supplier<Boolean> logChat;

    EventLog(Supplier<Integer> size, Supplier<Boolean> logChat) {
        this.size = size;
        this.logChat = logChat;
    }

    private static String plain(Component c) {
        // A null component becomes an empty string, which onDeath treats as blank.
        return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c);
    }

    private synchronized void add(Player p, String text) {
        if (ServerContext.isHidden(p)) {
            return; // hidden players are not logged
        }
        entries.addLast(new Entry(System.currentTimeMillis(), p.getName(), text));
        // Example: with size 3 the bound is max(5, 3) = 5, so a sixth entry evicts the oldest.
        while (entries.size() > Math.max(5, size.get())) {
            entries.removeFirst();
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        add(e.getPlayer(), e.getPlayer().getName()
                + (e.getPlayer().hasPlayedBefore() ? " joined" : " joined for the FIRST time (new player)"));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        add(e.getPlayer(), e.getPlayer().getName() + " left");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent e) {
        String msg = plain(e.deathMessage());
        // Falls back to "<name> died" when the death message is null or blank.
        add(e.getPlayer(), msg.isBlank() ? e.getPlayer().getName() + " died" : msg);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onAdvancement(PlayerAdvancementDoneEvent e) {
        AdvancementDisplay d = e.getAdvancement().getDisplay();
        // Advancements without a display, or whose display does not announce to chat, are not
        // logged.
        if (d != null && d.doesAnnounceToChat()) {
            add(e.getPlayer(), e.getPlayer().getName() + " got the advancement [" + plain(d.title()) + "]");
        }
    }

    /**
     * With ignoreCancelled, chat that another listener cancelled is never recorded.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncChatEvent e) {
        if (!logChat.get()) {
            return;
        }
        String msg = plain(e.message());
        // Messages longer than 120 characters are cut to 120 and get "...", so at most 123
        // characters follow the name prefix.
        if (msg.length() > 120) {
            msg = msg.substring(0, 120) + "...";
        }
        Player p = e.getPlayer();
        // The text is built on the async thread, so only the finished string and the player cross
        // into the scheduled task.
        final String text = "<" + p.getName() + "> " + msg;
        // AsyncChatEvent fires off the main thread; record the entry on the main thread.
        Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("AskAI"), () -> add(p, text));
    }

    /** Recent events (oldest->newest) joined as one line, or null if empty. */
    synchronized String recent(int max) {
        if (entries.isEmpty()) {
            return null;
        }
        List<Entry> list = new ArrayList<>(entries);
        List<String> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        // Only the last max entries are shown. A max of zero or less gives an empty string rather
        // than null.
        for (int i = Math.max(0, list.size() - max); i < list.size(); i++) {
            Entry en = list.get(i);
            // Ages are whole minutes rounded down. For example, 59 seconds is "just now", 61
            // minutes is "1h 1m ago" and 125 minutes is "2h 5m ago".
            long min = (now - en.time) / 60000;
            String ago = min < 1 ? "just now" : min < 60 ? min + " min ago"
                    : (min / 60) + "h " + (min % 60) + "m ago";
            out.add(ago + ": " + en.text);
        }
        return String.join("; ", out);
    }
}
