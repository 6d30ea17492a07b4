/*
 * Builds a plain-text block of server and player facts for one question from a command sender, so
 * a reply can be grounded in live data. The build method normalises the question into space-padded
 * lowercase words, collects the other players the asker may see, then runs each section builder in
 * a fixed priority order. Sections are gated by boolean toggles and, in smart mode, by keyword
 * lists read once in the constructor. The joined result is cut to a character budget. The
 * PlaceholderAPI method handle is a static cache shared by all instances and is looked up only
 * once.
 */
package dev.lorenzo.askai;

import io.papermc.paper.advancement.AdvancementDisplay;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Villager;
import org.bukkit.generator.structure.GeneratedStructure;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

/**
 * Builds the live "facts" sheet the model is allowed to answer from: the asking player's own
 * status, whom they can see, distances, the server and world. Online players the asker can't see
 * are excluded; other players' positions are only given as rounded distances from the asker.
 *
 * In "smart" mode only sections whose keywords match the question are included; any other mode
 * value includes every enabled section.
 */
final class ServerContext {

    /**
     * Matches runs of anything that is not a letter, digit or underscore. build uses it to turn
     * the question into single-space-separated words, and commands uses it to split descriptions
     * into words.
     */
    private static final Pattern NON_WORD = Pattern.compile("[^\\p{L}\\p{N}_]+");
    /**
     * Uses the server's default time zone, so "first joined" dates follow the server clock rather
     * than the player's.
     */
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());
    /**
     * Indexed by day % 8, so the phase advances one step per in-game day; for example, day 10
     * gives index 2, "last quarter".
     */
    private static final String[] MOON = {"full moon", "waning gibbous", "last quarter",
            "waning crescent", "new moon", "waxing crescent", "first quarter", "waxing gibbous"};

    /**
     * Section toggles and limits are read from this section as needed, and not all of them are
     * copied into fields.
     */
    private final ConfigurationSection c;
    /**
     * True for every mode value except "always" in any letter case, including a missing value
     * (default "smart") or an unknown one.
     */
    private final boolean smart;
    /**
     * Clamped to at least 1 because nearbyPlayers divides distances by it.
     */
    private final int rounding;
    /**
     * Caps both the online-player list and the nearby-player list.
     */
    private final int maxPlayers;
    /**
     * Character budget for the joined sections; see the truncation loop in build.
     */
    private final int maxChars;
    private final EventLog events;
    private final Knowledge knowledge;
    /**
     * Keyed by section name (for example "death"), not by toggle key (for example "last-death").
     * Each value holds lowercase, trimmed, non-empty keywords.
     */
    private final Map<String, List<String>> kw = new HashMap<>();

    /**
     * Cached setPlaceholders method, or null if PlaceholderAPI was not enabled or the lookup
     * failed.
     */
    private static Method papi;
    /**
     * Set before the first lookup attempt, so the lookup runs at most once per class load. If
     * PlaceholderAPI is not enabled at that moment, papi stays null afterwards.
     */
    private static boolean papiTried;

    ServerContext(ConfigurationSection contextConfig, EventLog events, Knowledge knowledge) {
        this.c = contextConfig;
        this.events = events;
        this.knowledge = knowledge;
        this.smart = !"always".equalsIgnoreCase(contextConfig.getString("mode", "smart"));
        this.rounding = Math.max(1, contextConfig.getInt("distance-rounding", 10));
        this.maxPlayers = contextConfig.getInt("max-players-listed", 20);
        this.maxChars = contextConfig.getInt("max-chars", 3500);
        // Only these section names get keyword lists. Any other name finds an empty list in want,
        // which in smart mode always answers no.
        for (String k : List.of("players", "nearby", "inventory", "server", "world", "surroundings",
                "death", "advancements", "commands", "plugins", "events")) {
            kw.put(k, contextConfig.getStringList("keywords." + k).stream()
                    .map(s -> s.toLowerCase(Locale.ROOT).trim()).filter(s -> !s.isEmpty()).toList());
        }
    }

    /**
     * A missing key counts as true, so every section is on unless the config turns it off.
     */
    private boolean on(String key) {
        return c.getBoolean(key, true);
    }

    /** Whether to spend the prompt size on this section for this question. */
    private boolean want(String key, String section, String q) {
        // A disabled toggle wins over every keyword and mode.
        if (!on(key)) return false;
        if (!smart) return true;
        for (String k : kw.getOrDefault(section, List.of())) {
            // q is space-padded, so " k " matches whole words only. Keywords of five or more
            // characters also match as a word prefix: "advancement" matches "advancements", while
            // "mob" does not match "mobs". Multi-word keywords match when their words appear in
            // the same order in the normalised question.
            if (q.contains(" " + k + " ") || (k.length() >= 5 && q.contains(" " + k)))
                return true;
        }
        return false;
    }

    String build(CommandSender asker, String question) {
        // For example, "Where's Steve?" becomes " where s steve  ". The padding lets every word,
        // including the first and last, be matched as " word ".
        String q = " " + NON_WORD.matcher(question.toLowerCase(Locale.ROOT)).replaceAll(" ") + " ";
        // me is null for the console and other non-player senders, which skips every section about
        // the asker.
        final Player me = asker instanceof Player p ? p : null;
        List<Player> visible = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Excludes the asker, players hidden by permission or vanish metadata, and players the
            // asking player cannot see. A console asker sees every non-hidden player.
            if (p != me && !isHidden(p) && (me == null || me.canSee(p)))
                visible.add(p);
        }
        // Players named in the question pull in the player sections even without a keyword.
        List<Player> named = visible.stream()
                .filter(p -> q.contains(" " + p.getName().toLowerCase(Locale.ROOT) + " ")).toList();

        // Parts are added in priority order, because the truncation loop drops everything after
        // the first part that does not fit.
        List<String> parts = new ArrayList<>();
        // Knowledge receives the raw question, not the normalised q.
        if (knowledge != null && on("knowledge"))     // operator-written facts first, top priority
            add(parts, knowledge.forQuestion(question),
                    "SERVER INFO WRITTEN BY THE ADMINS (trust this)");
        // The self section is not keyword-gated: whenever the asker is a player and the toggle is
        // on, it is included.
        if (me != null && on("self"))
            parts.add(selfInfo(me));
        if (me != null && want("inventory", "inventory", q))
            parts.add(inventoryInfo(me.getInventory()));
        if (me != null && want("surroundings", "surroundings", q))
            parts.add(surroundings(me));
        if (me != null && want("last-death", "death", q))
            add(parts, lastDeath(me), null);
        if (me != null && want("advancements", "advancements", q))
            add(parts, advancements(me), null);
        if (want("server-info", "server", q))
            parts.add(serverInfo(me));
        if (want("world-rules", "world", q))
            parts.add(worldRules(me));
        // A named player forces this section in smart mode, but the toggle still applies.
        if (on("online-players") && (!named.isEmpty() || want("online-players", "players", q)))
            parts.add(onlinePlayers(visible, named));
        if (me != null && on("nearby-players") && (!named.isEmpty() || want("nearby-players", "nearby", q)))
            parts.add(nearbyPlayers(me, visible));
        // Only the toggle is checked here. The smart-mode gate lives inside commands, because
        // naming a command also unlocks the list.
        if (on("commands"))
            add(parts, commands(asker, q), null);
        if (want("plugins", "plugins", q))
            parts.add(plugins());
        // Up to events-in-answer entries are requested, 12 by default.
        if (events != null && want("events", "events", q))
            add(parts, events.recent(c.getInt("events-in-answer", 12)),
                    "RECENT SERVER EVENTS");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            // Compares the unstripped part length, without its newline, against the budget. The
            // first part that does not fit ends the loop, so smaller later parts are not tried.
            // For example, with a budget of 3500 and 3000 characters used, a 600-character part
            // adds the marker and stops.
            if (sb.length() + p.length() > maxChars) {
                sb.append("(more data omitted)\n");
                break;
            }
            sb.append(p.strip()).append('\n');
        }
        // Returns null, not an empty string, when no section produced text.
        return sb.isEmpty() ? null : sb.toString().strip();
    }

    /**
     * Drops null or blank section text so empty sections add nothing, and prefixes the label when
     * one is given.
     */
    private static void add(List<String> parts, String text, String label) {
        if (text == null || text.isBlank()) return;
        parts.add(label == null ? text : label + ": " + text);
    }

    /**
     * The permission hides only non-ops. A "vanished" metadata value of true hides any player, ops
     * included.
     */
    static boolean isHidden(Player p) {
        if (p.hasPermission("askai.hidden") && !p.isOp())   // the hidden permission doesn't apply to ops
            return true;
        for (MetadataValue v : p.getMetadata("vanished"))
            if (v.asBoolean())
                return true;
        return false;
    }

    private String selfInfo(Player p) {
        Location l = p.getLocation();
        StringBuilder sb = new StringBuilder("ASKING PLAYER (").append(p.getName()).append("): ");
        boolean bedrock = Bedrock.isBedrock(p);
        sb.append("plays on ").append(Bedrock.describe(p));
        // Adds a Bedrock note only for players Bedrock.isBedrock reports, so answers describe that
        // client's controls.
        if (bedrock)
            sb.append(" - give Bedrock controls/menus when relevant (no F3 screen, no Java-only shortcuts)");
        sb.append("; ");
        sb.append(String.format(Locale.ROOT, "in %s at x=%d y=%d z=%d, facing %s, biome %s; ",
                worldName(l.getWorld()), l.getBlockX(), l.getBlockY(), l.getBlockZ(),
                compass(l.getYaw()), biome(l.getBlock())));
        // Health is rounded to a whole number, and the denominator is fixed at 20 whatever the
        // player's actual maximum health.
        sb.append(String.format(Locale.ROOT, "health %.0f/20, hunger %d/20, XP level %d, gamemode %s, ping %dms; ",
                p.getHealth(), p.getFoodLevel(), p.getLevel(),
                p.getGameMode().name().toLowerCase(Locale.ROOT), p.getPing()));
        sb.append("holding ").append(item(p.getInventory().getItemInMainHand())).append("; ");
        sb.append("stats: playtime ").append(hours(p))
                .append(", deaths ").append(stat(p, Statistic.DEATHS))
                .append(", mob kills ").append(stat(p, Statistic.MOB_KILLS))
                .append(", player kills ").append(stat(p, Statistic.PLAYER_KILLS))
                .append(", first joined ").append(DATE.format(Instant.ofEpochMilli(p.getFirstPlayed())));
        // A null respawn location means the player respawns at the world spawn.
        sb.append(p.getRespawnLocation() != null
                ? ", has a respawn point (bed/anchor) set"
                : ", no bed set (respawns at world spawn)");
        if (p.isOp())
            sb.append(", is a server operator");
        sb.append('.');
        // Placeholder output is appended only when placeholders are configured and at least one
        // resolved.
        String ph = placeholders(p);
        if (ph != null)
            sb.append(' ').append(ph);
        return sb.toString();
    }

    /**
     * Plain stackable items are summed under their pretty name, for example two stacks of 64
     * cobblestone plus 10 give "138 Cobblestone". Enchanted or damageable items are kept one per
     * entry, so their enchantments stay visible.
     */
    private String inventoryInfo(PlayerInventory inv) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        List<String> special = new ArrayList<>();
        // Storage contents exclude the armour slots, which are read separately below.
        for (ItemStack it : inv.getStorageContents()) {
            if (it == null || it.getType().isAir())
                continue;
            // A max durability above zero marks a damageable item such as a sword, which goes to
            // the individual list even without enchantments.
            if (it.getEnchantments().isEmpty() && it.getType().getMaxDurability() <= 0) {
                counts.merge(RecipeLookup.pretty(it.getType()), it.getAmount(), Integer::sum);
            } else {
                special.add(item(it));     // enchanted/damageable items listed individually
            }
        }
        List<String> armor = new ArrayList<>();
        for (ItemStack it : inv.getArmorContents())
            if (it != null && !it.getType().isAir())
                armor.add(item(it));
        // Individual items come first, then the summed counts in first-seen order.
        List<String> parts = new ArrayList<>(special);
        counts.forEach((k, v) -> parts.add(v + " " + k));
        // At most 30 entries are printed, with "and more" when some were cut.
        return "ASKING PLAYER INVENTORY: armor " + (armor.isEmpty() ? "none" : String.join(", ", armor))
                + "; " + (parts.isEmpty() ? "empty" : String.join(", ",
                parts.subList(0, Math.min(parts.size(), 30)))
                + (parts.size() > 30 ? " and more" : "")) + ".";
    }

    /** What the player is standing near and looking at. */
    private String surroundings(Player p) {
        Location l = p.getLocation();
        World w = l.getWorld();
        List<String> s = new ArrayList<>();
        // Ray-traces up to 8 blocks. The distance is measured from the player's feet location to
        // the block's corner and then rounded.
        Block target = p.getTargetBlockExact(8);
        if (target != null && !target.getType().isAir())
            s.add("looking at block " + RecipeLookup.pretty(target.getType())
                    + " (" + (int) Math.round(target.getLocation().distance(l)) + " blocks away)");
        // Looks up to 16 blocks along the line of sight for an entity.
        Entity te = p.getTargetEntity(16);
        if (te != null)
            s.add("looking at " + describeEntity(te, p));

        // TreeMaps give alphabetical order. counts then re-sorts by count with a stable sort, so
        // equal counts stay alphabetical.
        Map<String, Integer> hostile = new TreeMap<>();
        Map<String, Integer> passive = new TreeMap<>();
        // getNearbyEntities takes half-sizes of a box, so the radius applies on each axis
        // separately rather than as a sphere.
        int r = c.getInt("surroundings-radius", 24);
        for (Entity e : p.getNearbyEntities(r, r, r)) {
            // Players are left out here. They appear only in nearbyPlayers, as rounded distances.
            if (!(e instanceof LivingEntity) || e instanceof Player)
                continue;
            // Uses the registry key path, so "cave_spider" becomes "cave spider".
            String n = e.getType().getKey().getKey().replace('_', ' ');
            (e instanceof Monster ? hostile : passive).merge(n, 1, Integer::sum);
        }
        if (!hostile.isEmpty())
            s.add("hostile mobs within " + r + " blocks: " + counts(hostile));
        if (!passive.isEmpty())
            s.add("other mobs within " + r + " blocks: " + counts(passive));

        Block feet = l.getBlock();
        s.add("light level here " + feet.getLightLevel()
                + " (block light " + feet.getLightFromBlocks() + ", sky " + feet.getLightFromSky()
                + "; hostile mobs spawn at block light 0)");
        // Only the overworld environment gets the surface check. For example, with the highest
        // block at 70 and the player at 60, 60 < 67 gives "underground (10 blocks below the
        // surface)".
        int top = w.getHighestBlockYAt(l);
        if (w.getEnvironment() == World.Environment.NORMAL)
            s.add(l.getBlockY() < top - 3
                    ? "underground (" + (top - l.getBlockY()) + " blocks below the surface)"
                    : "on the surface");
        try {
            Set<String> structures = new HashSet<>();
            // Shifting block x and z right by 4 gives chunk coordinates. Only structures whose
            // bounding box contains the player are kept, and any failure skips just this line.
            for (GeneratedStructure gs : w.getStructures(l.getBlockX() >> 4, l.getBlockZ() >> 4))
                if (gs.getBoundingBox().contains(l.toVector()))
                    structures.add(key(gs.getStructure()));
            if (!structures.isEmpty())
                s.add("inside structure: " + String.join(", ", structures));
        } catch (Throwable ignored) {
        }
        try {
            // Any throwable from the slime-chunk check drops only this line, so the rest of the
            // section is still returned.
            if (l.getChunk().isSlimeChunk())
                s.add("this is a slime chunk");
        } catch (Throwable ignored) {
        }
        return "ASKING PLAYER SURROUNDINGS: " + String.join("; ", s) + ".";
    }

    /**
     * Builds one description of an entity, ending with its rounded distance from the viewer.
     */
    private String describeEntity(Entity e, Player viewer) {
        StringBuilder sb = new StringBuilder(e.getType().getKey().getKey().replace('_', ' '));
        Component name = e.customName();
        if (name != null)
            sb.append(" named \"").append(plain(name)).append('"');
        if (e instanceof Player other) {
            // A hidden player gets no name. Every player returns early, before health and distance
            // are added, so another player's exact distance never appears here.
            sb.append(isHidden(other) ? "" : " (player " + other.getName() + ")");
            return sb.toString();
        }
        if (e instanceof LivingEntity le)
            sb.append(String.format(Locale.ROOT, ", health %.0f", le.getHealth()));
        if (e instanceof Ageable a && !a.isAdult())
            sb.append(", baby");
        if (e instanceof Tameable t && t.isTamed())
            sb.append(", tamed").append(t.getOwner() != null ? " by " + t.getOwner().getName() : "");
        // A failure while reading the profession or level drops only that detail. Text appended
        // before the failure stays in place.
        if (e instanceof Villager v) {
            try {
                sb.append(", profession ").append(key(v.getProfession()))
                        .append(" level ").append(v.getVillagerLevel());
            } catch (Throwable ignored) {
            }
        }
        sb.append(" (").append((int) Math.round(e.getLocation().distance(viewer.getLocation())))
                .append(" blocks away)");
        return sb.toString();
    }

    private String lastDeath(Player p) {
        // A null last-death location means no death is recorded, and this short message is
        // returned.
        Location d = p.getLastDeathLocation();
        if (d == null)
            return "ASKING PLAYER'S LAST DEATH: no death recorded.";
        // TIME_SINCE_DEATH counts ticks, so dividing by 20 and then 60 gives minutes. For example,
        // 90000 ticks is 75 minutes, printed as "1h 15m".
        long ago = stat(p, Statistic.TIME_SINCE_DEATH) / 20 / 60;
        return String.format(Locale.ROOT,
                "ASKING PLAYER'S LAST DEATH: in %s at x=%d y=%d z=%d, about %s ago "
                        + "(items despawn 5 minutes after dropping, only while the area is loaded; "
                        + "a recovery compass points there).",
                worldName(d.getWorld()), d.getBlockX(), d.getBlockY(), d.getBlockZ(),
                ago < 60 ? ago + " min" : (ago / 60) + "h " + (ago % 60) + "m");
    }

    /** Progress plus a few natural next goals, so "what do I do next?" is answerable. */
    private String advancements(Player p) {
        // Counts only advancements that have a display. Goals are visible, unfinished advancements
        // whose parent is already done.
        int done = 0;
        int total = 0;
        record Goal(int tab, int depth, String text) { }
        List<Goal> goals = new ArrayList<>();
        Iterator<Advancement> it = Bukkit.advancementIterator();
        while (it.hasNext()) {
            Advancement a = it.next();
            AdvancementDisplay d = a.getDisplay();
            if (d == null)
                continue;       // recipe unlocks are not goals
            total++;
            if (p.getAdvancementProgress(a).isDone()) {
                done++;
                continue;
            }
            Advancement parent = a.getParent();
            if (!d.isHidden() && parent != null && p.getAdvancementProgress(parent).isDone()) {
                String path = a.getKey().getKey();
                // Orders tabs as story, husbandry, nether, adventure, end, then any other path.
                int tab = path.startsWith("story/") ? 0 : path.startsWith("husbandry/") ? 1
                        : path.startsWith("nether/") ? 2 : path.startsWith("adventure/") ? 3
                        : path.startsWith("end/") ? 4 : 5;
                // depth counts the ancestors, so shallower goals come first. The cap of 20 bounds
                // the parent walk.
                int depth = 0;
                for (Advancement x = parent; x != null && depth < 20; x = x.getParent())
                    depth++;
                goals.add(new Goal(tab, depth, plain(d.title()) + " (" + plain(d.description()) + ")"));
            }
        }
        // With no displayable advancements it returns null, and add then skips the section.
        if (total == 0)
            return null;
        // Sorts by tab, then by depth, and keeps the first six goals.
        goals.sort(Comparator.comparingInt(Goal::tab).thenComparingInt(Goal::depth));
        List<String> next = goals.stream().limit(6).map(Goal::text).toList();
        return "ASKING PLAYER ADVANCEMENTS: " + done + "/" + total + " done"
                + (next.isEmpty() ? "" : "; natural next goals: " + String.join("; ", next)) + ".";
    }

    private String serverInfo(Player me) {
        // A console asker gets the first loaded world.
        World w = me != null ? me.getWorld() : Bukkit.getWorlds().getFirst();
        long uptimeMin = ManagementFactory.getRuntimeMXBean().getUptime() / 60000;
        // getTPS()[0] is the one-minute average. It is clamped to 20 so a brief surplus never
        // shows as above 20.
        double tps = Math.min(20.0, Bukkit.getTPS()[0]);
        double mspt = Bukkit.getAverageTickTime();
        // This count and the players-online count both cover every online player, with no
        // visibility filtering.
        long bedrock = Bukkit.getOnlinePlayers().stream().filter(Bedrock::isBedrock).count();
        return String.format(Locale.ROOT,
                "SERVER: Paper, Minecraft Java %s%s, %d/%d players online%s, "
                        + "TPS %.1f (20 = no lag), %.0f ms per tick (under 50 = fine), uptime %dh %dm, view distance %d chunks.",
                Bukkit.getMinecraftVersion(),
                Bukkit.getPluginManager().getPlugin("Geyser-Spigot") != null
                        ? " (Bedrock players can join through Geyser)" : "",
                Bukkit.getOnlinePlayers().size(), Bukkit.getMaxPlayers(),
                bedrock > 0 ? " (" + bedrock + " on Bedrock)" : "",
                tps, mspt, uptimeMin / 60, uptimeMin % 60, w.getViewDistance());
    }

    private String worldRules(Player me) {
        World w = me != null ? me.getWorld() : Bukkit.getWorlds().getFirst();
        // getTime is the time of day, 0 to 23999. Day numbers come from the full time divided by
        // 24000 ticks.
        long time = w.getTime();
        long day = w.getFullTime() / 24000;
        // 1200 ticks is one real minute at 20 TPS. For example, time 6000 gives (13000-6000)/1200
        // = 5 minutes to night. The Math.max keeps the estimate from reading 0.
        String untilNight = time < 13000
                ? " (night in about " + Math.max(1, (13000 - time) / 1200) + " real minutes)"
                : " (sunrise in about " + Math.max(1, (24000 - time) / 1200) + " real minutes)";
        // The spawn is always taken from the first world, whichever world the asker is in.
        Location spawn = Bukkit.getWorlds().getFirst().getSpawnLocation();
        List<String> rules = new ArrayList<>();
        rule(rules, w, GameRule.KEEP_INVENTORY, "keep inventory on death");
        rule(rules, w, GameRule.MOB_GRIEFING, "mob griefing (creepers break blocks)");
        rule(rules, w, GameRule.NATURAL_REGENERATION, "natural regeneration");
        rule(rules, w, GameRule.DO_FIRE_TICK, "fire spreads");
        rule(rules, w, GameRule.DO_DAYLIGHT_CYCLE, "daylight cycle");
        rule(rules, w, GameRule.DO_INSOMNIA, "phantoms spawn");
        // Stays null if the rule cannot be read, and then no sleep line is added.
        Integer sleep = value(w, GameRule.PLAYERS_SLEEPING_PERCENTAGE);
        if (sleep != null)
            rules.add(sleep + "% of players must sleep to skip the night");
        return String.format(Locale.ROOT,
                "WORLD (%s): day %d, %s%s, %s, weather %s, difficulty %s%s, PvP %s; rules: %s; "
                        + "world spawn at x=%d z=%d; world border %.0f blocks wide.",
                worldName(w), day, dayPart(time), untilNight, MOON[(int) (day % 8)],
                w.isThundering() ? "thunderstorm" : (w.hasStorm() ? "rain" : "clear"),
                w.getDifficulty().name().toLowerCase(Locale.ROOT),
                w.isHardcore() ? " (HARDCORE)" : "", pvp(w) ? "on" : "off",
                String.join(", ", rules), spawn.getBlockX(), spawn.getBlockZ(), w.getWorldBorder().getSize());
    }

    /**
     * Falls back to PvP on if the call throws.
     */
    private static boolean pvp(World w) {
        try {
            return w.getPVP();
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Returns null instead of throwing when the rule cannot be read.
     */
    private static <T> T value(World w, GameRule<T> r) {
        try {
            return w.getGameRuleValue(r);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Adds "label ON" or "label OFF", or nothing when the value is unavailable.
     */
    private static void rule(List<String> out, World w, GameRule<Boolean> r, String label) {
        Boolean v = value(w, r);
        if (v != null)
            out.add(label + " " + (v ? "ON" : "OFF"));
    }

    /**
     * Named players are listed first, then the rest, without duplicates. The header shows the full
     * visible count, while the list is cut at maxPlayers.
     */
    private String onlinePlayers(List<Player> visible, List<Player> named) {
        if (visible.isEmpty())
            return "OTHER PLAYERS ONLINE: none.";
        List<Player> list = new ArrayList<>(named);
        for (Player p : visible)
            if (!list.contains(p))
                list.add(p);
        List<String> parts = new ArrayList<>();
        for (Player p : list.subList(0, Math.min(list.size(), maxPlayers)))
            parts.add(p.getName() + " (" + worldName(p.getWorld())
                    + ", " + p.getGameMode().name().toLowerCase(Locale.ROOT)
                    + (Bedrock.isBedrock(p) ? ", Bedrock" : "")
                    + ", playtime " + hours(p)
                    + ", joined " + DATE.format(Instant.ofEpochMilli(p.getFirstPlayed()))
                    + (p.isOp() ? ", staff/op" : "") + ")");
        return "OTHER PLAYERS ONLINE (" + visible.size() + "): " + String.join("; ", parts)
                + (list.size() > maxPlayers ? "; and " + (list.size() - maxPlayers) + " more" : "") + ".";
    }

    private String nearbyPlayers(Player me, List<Player> visible) {
        Location here = me.getLocation();
        boolean showDir = c.getBoolean("show-direction", true);
        List<String> parts = new ArrayList<>();
        List<Player> sameWorld = visible.stream()
                .filter(p -> p.getWorld().equals(me.getWorld()))
                .sorted(Comparator.comparingDouble(p -> p.getLocation().distanceSquared(here)))
                .toList();
        for (Player p : sameWorld.subList(0, Math.min(sameWorld.size(), maxPlayers))) {
            Location l = p.getLocation();
            // Rounds to the nearest multiple of rounding. With rounding 10, 34.6 blocks gives
            // round(3.46) = 3, shown as 30. Four blocks rounds to 0.
            long dist = Math.round(l.distance(here) / rounding) * rounding;
            // No direction is given for a rounded distance of 0, so a very close player is not
            // located any further.
            String dir = showDir && dist > 0
                    ? " to the " + direction(l.getX() - here.getX(), l.getZ() - here.getZ()) : "";
            parts.add(p.getName() + " about " + dist + " blocks" + dir);
        }
        // Players in other worlds are counted but not named.
        int elsewhere = (int) visible.stream().filter(p -> !p.getWorld().equals(me.getWorld())).count();
        return "DISTANCE FROM ASKING PLAYER (nearest first; exact coordinates are private, "
                + "never guess them): " + (parts.isEmpty() ? "nobody else in this world" : String.join(", ", parts))
                + (elsewhere > 0 ? "; " + elsewhere + " player(s) in other dimensions" : "") + ".";
    }

    /** The commands this player can run, so the model only ever suggests real, usable commands. */
    private String commands(CommandSender asker, String q) {
        // The identity map keeps one entry per Command object, even when that object is registered
        // under several labels.
        Map<Command, String> unique = new IdentityHashMap<>();
        for (var e : Bukkit.getCommandMap().getKnownCommands().entrySet()) {
            String label = e.getKey();
            // Labels containing a colon are namespaced copies of other labels, so they are
            // skipped.
            if (label.contains(":"))
                continue;           // namespaced label
            Command cmd = e.getValue();
            if (unique.containsKey(cmd))
                continue;
            try {
                // A sender without permission, or a permission check that throws, leaves the
                // command out.
                if (!cmd.testPermissionSilent(asker))
                    continue;
            } catch (Throwable t) {
                continue;
            }
            unique.put(cmd, cmd.getName());
        }
        Set<String> qWords = new HashSet<>();
        // Only question words of three or more characters take part in scoring.
        for (String w : q.trim().split(" "))
            if (w.length() >= 3)
                qWords.add(w);
        boolean mentioned = false;
        Map<Command, Integer> score = new HashMap<>();
        for (Command cmd : unique.keySet()) {
            int s = 0;
            // A name match scores 6, each alias match 4, and each description word of four or more
            // characters found in the question scores 1, counted every time it occurs. For
            // example, /home described as "Teleport to your home" scores 7 for "how do i use
            // home".
            if (qWords.contains(cmd.getName().toLowerCase(Locale.ROOT))) {
                s += 6;
                // Only names of four or more characters set mentioned, so a short name like "msg"
                // adds score without unlocking the list.
                mentioned = mentioned || cmd.getName().length() >= 4;
            }
            for (String a : cmd.getAliases())
                if (qWords.contains(a.toLowerCase(Locale.ROOT)))
                    s += 4;
            for (String d : NON_WORD.split(cmd.getDescription().toLowerCase(Locale.ROOT)))
                if (d.length() >= 4 && qWords.contains(d))
                    s++;
            if (s > 0)
                score.put(cmd, s);
        }
        // In smart mode the command list only ships when the player asks about commands (or names one).
        if (smart && !mentioned && !want("commands", "commands", q))
            return null;
        // Keeps the eight highest scores, highest first.
        List<Command> relevant = score.keySet().stream()
                .sorted(Comparator.comparingInt(x -> -score.get(x))).limit(8).toList();
        List<String> rel = new ArrayList<>();
        for (Command cmd : relevant) {
            String desc = cmd.getDescription();
            // A blank description or one mentioning "mojang" is shown as "(vanilla)" instead of
            // the text.
            boolean vanilla = desc.isBlank() || desc.toLowerCase(Locale.ROOT).contains("mojang");
            // The bare "/<command>" usage is 10 characters, so the length test of 11 or more shows
            // only usages with extra arguments, such as "/<command> <player>".
            rel.add("/" + cmd.getName() + (vanilla ? " (vanilla)" : " - " + desc)
                    + (!cmd.getUsage().isBlank() && (!cmd.getUsage().startsWith("/<command>")
                    || cmd.getUsage().length() >= 11)
                    ? " usage: " + cmd.getUsage().replace("<command>", cmd.getName()) : ""));
        }
        // distinct merges different Command objects that share a name. The list is capped at
        // max-commands-listed, 80 by default.
        List<String> all = unique.keySet().stream().map(Command::getName).distinct().sorted().toList();
        int maxNames = c.getInt("max-commands-listed", 80);
        return "COMMANDS THE ASKING PLAYER CAN USE ON THIS SERVER (only suggest these; "
                + "if a command isn't listed the player can't use it): "
                + (rel.isEmpty() ? "" : "most relevant: " + String.join("; ", rel) + ". ")
                + "all: /" + String.join(", /", all.subList(0, Math.min(all.size(), maxNames)))
                + (all.size() > maxNames ? " and " + (all.size() - maxNames) + " more" : "") + ".";
    }

    private String plugins() {
        List<String> parts = new ArrayList<>();
        for (Plugin pl : Bukkit.getPluginManager().getPlugins()) {
            // Skips disabled plugins and the plugin named "AskAI". Descriptions over 80 characters
            // are cut and end with "...".
            if (!pl.isEnabled() || pl.getName().equals("AskAI"))
                continue;
            String d = pl.getPluginMeta().getDescription();
            parts.add(pl.getName() + (d == null || d.isBlank() ? ""
                    : " (" + (d.length() > 80 ? d.substring(0, 80) + "..." : d) + ")"));
        }
        return "SERVER PLUGINS (features): " + String.join("; ", parts) + ".";
    }

    // --- PlaceholderAPI, reflective so it stays optional --------------------------------------

    private String placeholders(Player p) {
        // Each entry is a template passed to PlaceholderAPI for this player.
        List<String> list = c.getStringList("placeholders");
        if (list.isEmpty())
            return null;
        if (!papiTried) {
            papiTried = true;
            if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                try {
                    papi = Class.forName("me.clip.placeholderapi.PlaceholderAPI")
                            .getMethod("setPlaceholders", OfflinePlayer.class, String.class);
                } catch (Throwable ignored) {
                }
            }
        }
        if (papi == null)
            return null;
        List<String> out = new ArrayList<>();
        for (String s : list) {
            try {
                // Invoked as a static method. A result that still contains "%" is dropped as
                // unresolved.
                String v = (String) papi.invoke(null, p, s);
                if (v != null && !v.isBlank() && !v.contains("%"))   // unresolved ones stay literal
                    out.add(v.strip());
            } catch (Throwable ignored) {
            }
        }
        return out.isEmpty() ? null : "Extra: " + String.join("; ", out) + ".";
    }

    // --- helpers --------------------------------------------------------------------------------

    private static String plain(Component c) {
        // A null component gives an empty string.
        return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c);
    }

    private static String counts(Map<String, Integer> m) {
        List<String> out = new ArrayList<>();
        // Sorts by count, highest first, and keeps eight entries. Subtraction is safe here because
        // counts are small positive numbers.
        m.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(8)
                .forEach(e -> out.add(e.getValue() + " " + e.getKey()));
        return String.join(", ", out);
    }

    private static String key(Object keyed) {
        try {
            // Falls back to the lowercased toString when the value is not Keyed or the lookup
            // fails.
            return ((Keyed) keyed).getKey().getKey().replace('_', ' ');
        } catch (Throwable t) {
            return String.valueOf(keyed).toLowerCase(Locale.ROOT);
        }
    }

    private static String item(ItemStack it) {
        // Only plain AIR maps to "nothing". The amount prefix appears only above 1, and
        // enchantments print as "sharpness 5".
        if (it == null || it.getType() == Material.AIR)
            return "nothing";
        StringBuilder s = new StringBuilder();
        if (it.getAmount() > 1)
            s.append(it.getAmount()).append(' ');
        s.append(RecipeLookup.pretty(it.getType()));
        List<String> ench = new ArrayList<>();
        for (var e : it.getEnchantments().entrySet())
            ench.add(e.getKey().getKey().getKey().replace('_', ' ') + " " + e.getValue());
        if (!ench.isEmpty())
            s.append(" (").append(String.join(", ", ench)).append(')');
        return s.toString();
    }

    /**
     * Returns 0 whenever the statistic cannot be read, so callers always get a number.
     */
    private static int stat(Player p, Statistic s) {
        try {
            return p.getStatistic(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static String hours(Player p) {
        // PLAY_ONE_MINUTE counts ticks, so dividing by 20 gives seconds. For example, 72000 ticks
        // is 3600 seconds, printed as "1h 0m".
        Duration d = Duration.ofSeconds(stat(p, Statistic.PLAY_ONE_MINUTE) / 20);
        return d.toHours() + "h " + d.toMinutesPart() + "m";
    }

    private static String biome(Block b) {
        return key(b.getBiome());
    }

    /**
     * The nether and the end get generic names. An overworld-type world is named only when it is
     * not the first world.
     */
    private static String worldName(World w) {
        if (w == null)
            return "unknown world";
        return switch (w.getEnvironment()) {
            case NETHER -> "the nether";
            case THE_END -> "the end";
            default -> "overworld" + (w.getName().equals(Bukkit.getWorlds().getFirst().getName()) ? ""
                    : " '" + w.getName() + "'");
        };
    }

    private static String dayPart(long t) {
        // The ranges cover 0 to 23999: sunrise wraps around 23000 to 999, and night is 13000 to
        // 22999.
        if (t < 1000 || t >= 23000)
            return "sunrise";
        if (t < 6000)
            return "morning";
        if (t < 9000)
            return "noon/afternoon";
        if (t < 12000)
            return "evening";
        if (t < 13000)
            return "sunset";
        return "night (mobs spawn)";
    }

    private static String direction(double dx, double dz) {
        // atan2(dx, -dz) gives 0 for north (-z) and 90 for east (+x). For example, dx=10 and dz=10
        // give 135 degrees, which is "south-east".
        double angle = Math.toDegrees(Math.atan2(dx, -dz));
        if (angle < 0)
            angle += 360;
        String[] dirs = {"north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west"};
        // The modulo wraps 360 back to north; for example, 350 degrees rounds to index 8, which
        // becomes 0.
        return dirs[(int) Math.round(angle / 45) % 8];
    }

    private static String compass(float yaw) {
        // Normalises yaw to 0 to 360 first. For example, -90 becomes 270, index 6, "east", and 90
        // gives index 2, "west".
        double y = ((yaw % 360) + 360) % 360;     // Minecraft yaw 0 = south (+z)
        String[] dirs = {"south", "south-west", "west", "north-west", "north", "north-east", "east", "south-east"};
        return dirs[(int) Math.round(y / 45) % 8];
    }
}
