/*
 * Answers player questions with an AI service on a Paper server. The /ask and /askall commands and
 * the chat prefix all lead into ask. ask applies length, cooldown, daily and concurrency limits,
 * then builds a message list from a system prompt, stored history, live server data and recipe
 * facts. It hands that list to AiClient with a provider order chosen by Complexity. loadSettings
 * rebuilds the client, recipe lookup, context builder and router from config.yml at enable and on
 * reload, and a null helper means that feature is off. Replies arrive on an async future, are
 * moved back to the main thread, stored as history and stripped of Markdown before sending.
 */
package dev.lorenzo.askai;

import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.StringArgumentType;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts as both the plugin and the listener for chat and quit events; EventLog is registered as a
 * separate listener.
 */
public final class AskAI extends JavaPlugin implements Listener {

    /**
     * Key used for every non-player sender, so console and any other non-player senders share one
     * history, cooldown and daily counter.
     */
    private static final UUID CONSOLE_ID = new UUID(0, 0);
    private static final MiniMessage MM = MiniMessage.miniMessage();

    private AiClient client;
    private RecipeLookup recipes;
    private Complexity complexity;
    private ServerContext context;
    private EventLog eventLog;

    /**
     * Per-sender conversation memory as alternating user and assistant messages, trimmed by
     * remember and cleared on quit or by /askai reset.
     */
    private final Map<UUID, Deque<JsonObject>> history = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds of each sender's last accepted question; a missing entry reads as 0,
     * which puts the sender far past any normal cooldown.
     */
    private final Map<UUID, Long> lastAsk = new ConcurrentHashMap<>();
    /**
     * Questions per sender for countDay, wiped by rollDay when the date changes.
     */
    private final Map<UUID, Integer> dailyCount = new ConcurrentHashMap<>();
    /**
     * Senders whose request has not completed yet; the completion callback in ask removes them.
     */
    private final Set<UUID> pending = ConcurrentHashMap.newKeySet();
    /**
     * Server-wide count of requests in progress, compared with limits.max-concurrent.
     */
    private final AtomicInteger inFlight = new AtomicInteger();
    /**
     * Date that dailyCount and totalToday belong to.
     */
    private volatile LocalDate countDay = LocalDate.now();

    /**
     * All questions accepted today across senders, shown by /askai status.
     */
    private final AtomicInteger totalToday = new AtomicInteger();

    /**
     * Matches bold in either Markdown form; the lazy groups keep two bold spans on one line
     * separate, and cleanForChat keeps whichever group matched.
     */
    private static final Pattern BOLD = Pattern.compile("\\*\\*(.+?)\\*\\*|__(.+?)__");
    /**
     * Matches one to three backticks around text that has no backticks, so both inline code and
     * short fenced blocks lose their markers.
     */
    private static final Pattern CODE = Pattern.compile("`{1,3}([^`]*)`{1,3}");
    /**
     * Multiline mode anchors at every line start; it takes up to three leading spaces, one to six
     * # signs and any following whitespace.
     */
    private static final Pattern HEADER = Pattern.compile("(?m)^\\s{0,3}#{1,6}\\s*");
    /**
     * A -, * or • at line start followed by whitespace, later swapped for a uniform bullet.
     */
    private static final Pattern BULLET = Pattern.compile("(?m)^\\s*[-*•]\\s+");

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Copies the bundled knowledge file only on first run, so an admin's edited copy is kept.
        if (!new File(getDataFolder(), "knowledge.txt").exists()) {
            saveResource("knowledge.txt", false);
        }
        // EventLog reads its size and chat flag through suppliers, so it sees the current config
        // after a reload without being rebuilt; it exists before loadSettings because
        // ServerContext receives it.
        eventLog = new EventLog(() -> getConfig().getInt("context.event-log-size", 40),
                () -> getConfig().getBoolean("context.log-chat", false));
        getServer().getPluginManager().registerEvents(eventLog, this);

        // Must run before the provider check below, which reads client.
        loadSettings();
        getServer().getPluginManager().registerEvents(this, this);
        registerCommands();

        // An empty provider list is allowed; ask then replies with the no-key message instead of
        // sending anything.
        if (client.providers.isEmpty()) {
            getLogger().warning("No provider with an API key in config.yml - "
                    + "/ask won't work until you add one.");
        } else {
            getLogger().info("AskAI ready with " + client.providers.size()
                    + " provider(s): " + String.join(" -> ", client.providers.stream()
                    .map(p -> p.name + " (" + p.model + ")").toList()));
        }
    }

    /**
     * Rebuilds every helper from a freshly reloaded config, replacing each field whole; features
     * switched off in config are left null, and callers check for null before use.
     */
    private void loadSettings() {
        reloadConfig();
        FileConfiguration c = getConfig();

        // Used for any provider entry without its own max-tokens.
        int defaultMaxTokens = c.getInt("api.max-tokens", 400);
        List<AiClient.Provider> list = new ArrayList<>();
        // Each list item is a loose YAML map, read through str, num and bool rather than typed
        // getters.
        List<Map<?, ?>> entries = c.isSet("providers")
                ? c.getMapList("providers")
                : List.of();

        // Older configs define a single provider under "api"
        if (entries.isEmpty() && c.isSet("api.base-url")) {
            // Used only when the providers list is absent or empty; a blank api.key falls back to
            // the env form, so the legacy entry always names some key source.
            entries = List.of(Map.of(
                    "name", "default",
                    "base-url", c.getString("api.base-url", "https://api.deepseek.com"),
                    "key", c.getString("api.key", "env:DEEPSEEK_API_KEY").isBlank()
                            ? "env:DEEPSEEK_API_KEY" : c.getString("api.key", "env:DEEPSEEK_API_KEY"),
                    "model", c.getString("api.model", "deepseek-flash"),
                    "thinking", c.getBoolean("api.thinking", false)));
        }

        // n counts every entry, disabled ones included, so an unnamed third entry becomes
        // provider-3 regardless of what precedes it.
        int n = 0;
        for (Map<?, ?> e : entries) {
            n++;
            String name = str(e, "name", "provider-" + n);
            // enabled defaults to true when missing.
            if (!bool(e, "enabled", true)) {
                continue;
            }
            String key = resolveKey(str(e, "key", ""));
            String base = str(e, "base-url", "");
            String model = str(e, "model", "");
            // key, base-url and model are all required; the key is checked after env resolution,
            // so an unset environment variable drops the provider.
            if (key.isEmpty() || base.isEmpty() || model.isEmpty()) {
                // Warns only when some key was written in the entry; entries with no key at all
                // are skipped quietly.
                if (!key.isEmpty() || !str(e, "key", "").isEmpty()) {
                    getLogger().warning("Provider '" + name + "' has no usable key, base-url or model, skipping it.");
                }
                continue;
            }
            // List order becomes client.providers, which ask uses as the order when routing is
            // off.
            list.add(new AiClient.Provider(name, base, key, model,
                    num(e, "max-tokens", defaultMaxTokens),
                    str(e, "reasoning-effort", ""),
                    bool(e, "thinking", false)));
        }

        if (c.getBoolean("recipes.enabled", true)) {
            // Aliases are copied as plain key-to-string pairs; a missing section leaves the map
            // empty.
            Map<String, String> aliases = new HashMap<>();
            ConfigurationSection sec = c.getConfigurationSection("recipes.aliases");
            if (sec != null) {
                for (String k : sec.getKeys(false)) {
                    aliases.put(k, sec.getString(k, ""));
                }
            }
            recipes = new RecipeLookup(aliases, c.getStringList("recipes.intent-words"),
                    c.getInt("recipes.max-items", 2),
                    c.getInt("recipes.max-recipes-per-item", 2));
        } else {
            // Null turns recipe lookup off for ask and for the /askai recipe preview.
            recipes = null;
        }

        ConfigurationSection sec = c.getConfigurationSection("context");
        // Knowledge is built even when context is off, but only ServerContext receives it.
        Knowledge kn = new Knowledge(new File(getDataFolder(), "knowledge.txt").toPath(),
                c.getInt("context.knowledge-max-chars", 1500));
        // Live data needs both the enabled flag and an existing context section.
        context = c.getBoolean("context.enabled", true) && sec != null
                ? new ServerContext(sec, eventLog, kn) : null;

        // Null disables routing; ask then uses all providers in list order and skips the complex
        // extra prompt.
        complexity = c.getBoolean("routing.enabled", true)
                ? new Complexity(c.getStringList("routing.complex-keywords"),
                        c.getStringList("routing.technical-topics"),
                        c.getInt("routing.long-question-words", 18),
                        c.getInt("routing.very-long-question-words", 35),
                        c.getInt("routing.complex-threshold", 2))
                : null;

        // Built last because it takes the finished provider list; its warnings go to the plugin
        // logger.
        client = new AiClient(list, c.getDouble("api.temperature", 0.7),
                c.getInt("api.timeout-seconds", 30),
                c.getInt("failover.rate-limit-cooldown-seconds", 60),
                c.getInt("failover.error-cooldown-seconds", 20),
                c.getInt("failover.broken-cooldown-seconds", 600),
                m -> getLogger().warning(m));
    }

    // "env:NAME" reads the key from an environment variable
    private static String resolveKey(String raw) {
        String k = raw.trim();
        // The prefix match ignores case, so ENV:NAME also works; an unset variable yields an empty
        // key, and text without the prefix is used literally after trimming.
        if (k.regionMatches(true, 0, "env:", 0, 4)) {
            String v = System.getenv(k.substring(4).trim());
            return v == null ? "" : v.trim();
        }
        return k;
    }

    private static String str(Map<?, ?> m, String k, String def) {
        // Any non-null value is stringified and trimmed, so YAML numbers or booleans read as text;
        // only a missing or null value gives def.
        Object v = m.get(k);
        return v == null ? def : String.valueOf(v).trim();
    }

    private static int num(Map<?, ?> m, String k, int def) {
        // Accepts YAML numbers directly, truncating 512.9 to 512, or numeric text like " 600 ";
        // any other text returns def.
        Object v = m.get(k);
        if (v instanceof Number n) {
            return n.intValue();
        }
        try {
            return v == null ? def : Integer.parseInt(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static boolean bool(Map<?, ?> m, String k, boolean def) {
        Object v = m.get(k);
        // Boolean.parseBoolean is false for everything but true in any case, so "yes" or 1 mean
        // false.
        return v == null ? def : Boolean.parseBoolean(String.valueOf(v).trim());
    }

    private void registerCommands() {
        // The handler lambdas read plugin fields when a command runs, so a reload takes effect
        // without registering again.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            Commands reg = event.registrar();

            // requires hides the command from senders without askai.use; the bare literal prints
            // usage, and greedyString takes the rest of the line, spaces included.
            reg.register(Commands.literal("ask")
                    .requires(s -> s.getSender().hasPermission("askai.use"))
                    .executes(ctx -> usage(ctx.getSource()))
                    .then(Commands.argument("question", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                // Returns 1 at once; the answer arrives later through the async
                                // callback in ask.
                                ask(ctx.getSource().getSender(),
                                        StringArgumentType.getString(ctx, "question"), false);
                                return 1;
                            }))
                    .build(),
                    "Ask the AI assistant a question", List.of("ai"));

            // Same shape as /ask but gated by askai.public, and isPublic true broadcasts both the
            // question and the answer.
            reg.register(Commands.literal("askall")
                    .requires(s -> s.getSender().hasPermission("askai.public"))
                    .executes(ctx -> usage(ctx.getSource()))
                    .then(Commands.argument("question", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                ask(ctx.getSource().getSender(),
                                        StringArgumentType.getString(ctx, "question"), true);
                                return 1;
                            }))
                    .build(),
                    "Ask the AI so everyone sees the answer", List.of());

            reg.register(Commands.literal("askai")
                    .requires(s -> s.getSender().hasPermission("askai.use"))
                    .executes(ctx -> usage(ctx.getSource()))
                    .then(Commands.literal("reset")
                            .executes(ctx -> {
                                // Clears only conversation history; cooldown and daily counts
                                // stay.
                                history.remove(idOf(ctx.getSource().getSender()));
                                send(ctx.getSource().getSender(), msg("reset"));
                                return 1;
                            }))
                    .then(Commands.literal("reload")
                            .requires(s -> s.getSender().hasPermission("askai.admin"))
                            .executes(ctx -> {
                                // Reloads config and rebuilds helpers; the command tree and
                                // listeners stay as registered.
                                loadSettings();
                                send(ctx.getSource().getSender(), msg("reloaded"));
                                return 1;
                            }))
                    .then(Commands.literal("context")
                            .requires(s -> s.getSender().hasPermission("askai.admin"))
                            .then(Commands.argument("text", StringArgumentType.greedyString())
                                    .executes(ctx -> {
                                        // Shows the live-data block ask would add for this text
                                        // and sender; unparsed placeholders keep the data from
                                        // being read as formatting tags.
                                        String t = StringArgumentType.getString(ctx, "text");
                                        String data = context == null ? null
                                                : context.build(ctx.getSource().getSender(), t);
                                        send(ctx.getSource().getSender(), MM.deserialize(
                                                data == null
                                                        ? "<gray>No server data would be added for that question.</gray>"
                                                        : "<gray>Server data sent to the AI:</gray>\n<white><d></white>",
                                                Placeholder.unparsed("d", data == null ? "" : data)));
                                        return 1;
                                    })))
                    .then(Commands.literal("route")
                            .requires(s -> s.getSender().hasPermission("askai.admin"))
                            .then(Commands.argument("text", StringArgumentType.greedyString())
                                    .executes(ctx -> {
                                        // Mirrors the routing choice in ask, except the history
                                        // argument is always false here.
                                        String t = StringArgumentType.getString(ctx, "text");
                                        CommandSender to = ctx.getSource().getSender();
                                        if (complexity == null) {
                                            send(to, MM.deserialize("<gray>Routing is disabled.</gray>"));
                                            return 1;
                                        }
                                        // A recipe match is fed to the scorer the same way ask
                                        // does.
                                        boolean hasRecipe = recipes != null && recipes.lookup(t) != null;
                                        Complexity.Result r = complexity.score(t, hasRecipe, false);
                                        List<AiClient.Provider> order = client.ordered(getConfig()
                                                .getStringList(r.complex() ? "routing.complex" : "routing.simple"));
                                        send(to, MM.deserialize(
                                                "<gray>Level: <white><lvl></white> (score <white><sc></white>, needs <th>) -> <white><ord></white></gray>",
                                                Placeholder.unparsed("lvl", r.complex() ? "COMPLEX" : "simple"),
                                                Placeholder.unparsed("sc", String.valueOf(r.score())),
                                                Placeholder.unparsed("th", String.valueOf(getConfig().getInt("routing.complex-threshold", 2))),
                                                Placeholder.unparsed("ord", String.join(" -> ", order.stream().map(p -> p.name).toList()))));
                                        send(to, MM.deserialize("<dark_gray>Why: <w></dark_gray>",
                                                Placeholder.unparsed("w", r.reasons().isEmpty()
                                                        ? "nothing complex found"
                                                        : String.join(", ", r.reasons()))));
                                        return 1;
                                    })))
                    .then(Commands.literal("recipe")
                            .requires(s -> s.getSender().hasPermission("askai.admin"))
                            .then(Commands.argument("text", StringArgumentType.greedyString())
                                    .executes(ctx -> {
                                        String t = StringArgumentType.getString(ctx, "text");
                                        // Shows the recipe facts ask would attach for this text,
                                        // or says none would be added.
                                        String facts = recipes == null ? null : recipes.lookup(t);
                                        send(ctx.getSource().getSender(), MM.deserialize(
                                                facts == null
                                                        ? "<gray>No recipe data would be added for that question.</gray>"
                                                        : "<gray>Recipe data sent to the AI:</gray>\n<white><f></white>",
                                                Placeholder.unparsed("f", facts == null ? "" : facts)));
                                        return 1;
                                    })))
                    .then(Commands.literal("status")
                            .requires(s -> s.getSender().hasPermission("askai.admin"))
                            .executes(ctx -> {
                                showStatus(ctx.getSource().getSender());
                                return 1;
                            }))
                    .build(),
                    "AskAI utilities: reset, reload, status", List.of());
        });
    }

    private void showStatus(CommandSender to) {
        // Rolls the day first so yesterday's totals show as zero.
        rollDay();
        send(to, MM.deserialize(
                "<gray>Requests today: <white><today></white> | running now: <white><running></white></gray>",
                Placeholder.unparsed("today", String.valueOf(totalToday.get())),
                Placeholder.unparsed("running", String.valueOf(inFlight.get()))));

        if (client.providers.isEmpty()) {
            send(to, MM.deserialize("<red>No providers configured (no API keys).</red>"));
            return;
        }
        int i = 1;
        for (AiClient.Provider p : client.providers) {
            // A provider that is not ready is shown with its remaining cooldown, and only then
            // with its last error.
            String state = p.ready()
                    ? "<green>ready</green>"
                    : "<yellow>skipped for " + p.cooldownLeftSec() + "s</yellow>";
            send(to, MM.deserialize(
                    "<gray><i>. <white><name></white> (<model>) - " + state
                            + " - answered <white><served></white></gray>",
                    Placeholder.unparsed("i", String.valueOf(i++)),
                    Placeholder.unparsed("name", p.name),
                    Placeholder.unparsed("model", p.model),
                    Placeholder.unparsed("served", String.valueOf(p.served.get()))));
            if (!p.ready() && !p.lastError.isEmpty()) {
                send(to, MM.deserialize("<dark_gray>   last error: <err></dark_gray>",
                        Placeholder.unparsed("err", p.lastError)));
            }
        }
    }

    private int usage(CommandSourceStack src) {
        // Returns 1 so Brigadier treats the bare command as handled.
        send(src.getSender(), msg("usage"));
        return 1;
    }

    /**
     * LOWEST runs this before other chat listeners, and ignoreCancelled skips messages already
     * blocked; cancelling keeps the question out of public chat.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        if (!getConfig().getBoolean("chat-trigger.enabled", false)) {
            return;
        }
        String prefix = getConfig().getString("chat-trigger.prefix", "??");
        if (prefix.isEmpty()) {
            return;
        }
        // Checks the plain text so color or formatting cannot hide the prefix.
        String text = PlainTextComponentSerializer.plainText().serialize(event.message());
        if (!text.startsWith(prefix)) {
            return;
        }
        Player p = event.getPlayer();
        // Players without askai.use chat normally, since the event is not cancelled.
        if (!p.hasPermission("askai.use")) {
            return;
        }
        event.setCancelled(true);
        String question = text.substring(prefix.length()).trim();
        // Chat events are async; hand the question over to the main thread
        Bukkit.getScheduler().runTask(this, () -> {
            // The empty check runs here so a bare prefix gets the usage message.
            if (question.isEmpty()) {
                send(p, msg("usage"));
            } else {
                ask(p, question, false);
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        history.remove(id);
        lastAsk.remove(id);
    }

    /**
     * Runs on the main thread. Checks are ordered so nothing is counted or reserved until every
     * rejection has passed: providers, length, an open request, then cooldown and daily limit
     * unless askai.bypass, then a concurrency slot.
     */
    private void ask(CommandSender sender, String rawQuestion, boolean isPublic) {
        FileConfiguration c = getConfig();
        String question = rawQuestion.trim();
        UUID id = idOf(sender);
        boolean bypass = sender.hasPermission("askai.bypass");

        if (client.providers.isEmpty()) {
            send(sender, msg("no-key"));
            return;
        }

        // Length is measured after trimming, in Java chars.
        int maxLen = c.getInt("limits.max-question-length", 300);
        if (question.length() > maxLen) {
            send(sender, msg("too-long", Placeholder.unparsed("max", String.valueOf(maxLen))));
            return;
        }

        // Applies even with askai.bypass, so one sender ID has one request at a time.
        if (pending.contains(id)) {
            send(sender, msg("already-asking"));
            return;
        }

        if (!bypass) {
            long cd = c.getLong("limits.cooldown-seconds", 8) * 1000L;
            long since = System.currentTimeMillis() - lastAsk.getOrDefault(id, 0L);
            if (since < cd) {
                // Rounds the wait up: cd 8000 and since 2500 give (5500 + 999) / 1000 = 6 seconds,
                // and it cannot show 0 while still blocked.
                long left = (cd - since + 999) / 1000;
                send(sender, msg("cooldown", Placeholder.unparsed("seconds", String.valueOf(left))));
                return;
            }
            // Rolls the day before comparing, so yesterday's count never blocks today.
            rollDay();
            int limit = c.getInt("limits.daily-limit", 40);
            // A limit of 0 or less means no daily cap.
            if (limit > 0 && dailyCount.getOrDefault(id, 0) >= limit) {
                send(sender, msg("daily-limit", Placeholder.unparsed("limit", String.valueOf(limit))));
                return;
            }
        }

        int maxConcurrent = c.getInt("limits.max-concurrent", 4);
        // Increment-then-check reserves a slot atomically: with max 4, a fifth request sees 5,
        // gives its slot back and is refused.
        if (inFlight.incrementAndGet() > maxConcurrent) {
            inFlight.decrementAndGet();
            send(sender, msg("busy"));
            return;
        }

        // From here the request is committed; pending and inFlight are undone only in the
        // completion callback.
        pending.add(id);
        lastAsk.put(id, System.currentTimeMillis());
        // Rolled again because bypass senders skipped the earlier call.
        rollDay();
        dailyCount.merge(id, 1, Integer::sum);
        totalToday.incrementAndGet();
        if (isPublic) {
            broadcast(msg("public-question", Placeholder.unparsed("player", sender.getName()),
                    Placeholder.unparsed("question", question)));
        }
        send(sender, msg("thinking"));

        // Message order is system prompt, past turns, optional complex prompt, live data, recipe
        // facts, then the question last.
        List<JsonObject> messages = new ArrayList<>();
        // {version} and {player} are plain text replacements done before the prompt is sent.
        String system = c.getString("system-prompt",
                "You are a helpful Minecraft assistant.")
                .replace("{version}", Bukkit.getMinecraftVersion())
                .replace("{player}", sender.getName());
        messages.add(AiClient.message("system", system));

        // addAll copies the current turns, so later changes to history do not alter this request.
        Deque<JsonObject> past = history.get(id);
        if (past != null) {
            messages.addAll(past);
        }

        String facts = recipes == null ? null : recipes.lookup(question);
        // The scorer is told whether recipe facts were found and whether this sender has earlier
        // turns.
        Complexity.Result level = complexity == null
                ? null
                : complexity.score(question, facts != null, past != null && !past.isEmpty());

        if (level != null && level.complex()) {
            String extra = c.getString("routing.complex-extra-prompt", "");
            if (!extra.isBlank()) {
                messages.add(AiClient.message("system", extra.trim()));
            }
        }

        // A null from ServerContext means nothing is added to the request.
        String live = context == null ? null : context.build(sender, question);
        if (live != null) {
            messages.add(AiClient.message("system",
                    "Live data from this server right now. Use it only if it "
                            + "helps answer the question; prefer it over general knowledge (e.g. only suggest "
                            + "commands listed as available, follow the admins' info). Never invent other "
                            + "players' coordinates or base locations.\n" + live));
        }
        if (facts != null) {
            messages.add(AiClient.message("system",
                    "Exact recipe data from this server (Minecraft " + Bukkit.getMinecraftVersion()
                            + "). Trust it over your own memory and turn it into a short answer:\n" + facts));
        }
        // Kept as its own object so the bare question, without any added data, can be stored in
        // history after success.
        JsonObject userMsg = AiClient.message("user", question);
        messages.add(userMsg);

        // The config lists provider names for each level, and client.ordered turns them into the
        // order used for this request.
        List<AiClient.Provider> order = level == null
                ? client.providers
                : client.ordered(c.getStringList(level.complex() ? "routing.complex" : "routing.simple"));

        if (level != null && c.getBoolean("routing.log", false)) {
            getLogger().info("Routing " + sender.getName() + "'s question as "
                    + (level.complex() ? "COMPLEX" : "simple") + " (score " + level.score() + ") -> "
                    + String.join(", ", order.stream().map(p -> p.name).toList()));
        }

        // The future completes off the main thread, so the handling is scheduled back before
        // touching state or messaging the sender.
        client.chat(messages, order).whenComplete((result, err) ->
                Bukkit.getScheduler().runTask(this, () -> {
                    // Released first so both the error and success paths free the sender and the
                    // concurrency slot.
                    pending.remove(id);
                    inFlight.decrementAndGet();
                    if (err != null) {
                        // Unwrap CompletionException layers to reach the real failure
                        Throwable cause = err;
                        while (cause instanceof CompletionException && cause.getCause() != null) {
                            cause = cause.getCause();
                        }
                        // AiException carries a reason key and anything else counts as network;
                        // the key then selects reasons.<key> from config, falling back to the key
                        // itself.
                        String key = cause instanceof AiClient.AiException ae
                                ? ae.reasonKey : "network";
                        getLogger().warning("No provider could answer " + sender.getName()
                                + ": " + cause.getMessage());
                        String reason = getConfig().getString("reasons." + key, key);
                        send(sender, msg("error", Placeholder.unparsed("reason", reason)));
                        return;
                    }

                    String answer = result.text();
                    // True only for a player who went offline while waiting; console never counts
                    // as left.
                    boolean left = sender instanceof Player p && !p.isOnline();
                    // Only successful answers are remembered, and only the bare question is stored
                    // as the user turn. A player who left keeps the history that quitting cleared.
                    if (!left) {
                        remember(id, userMsg, AiClient.message("assistant", answer));
                    }
                    Component reply = msg("answer",
                            Placeholder.unparsed("answer", cleanForChat(answer)));
                    // Public answers are broadcast even if the asker left; private ones are
                    // dropped then.
                    if (isPublic) {
                        broadcast(reply);
                    } else {
                        if (left) {
                            return;
                        }
                        send(sender, reply);
                    }
                }));
    }

    private void remember(UUID id, JsonObject user, JsonObject assistant) {
        // memory.turns counts question-answer pairs, so the deque holds at most turns*2 messages;
        // with 4, a fifth exchange pushes out the oldest pair, and 0 or less stores nothing.
        int turns = getConfig().getInt("memory.turns", 4);
        if (turns <= 0) {
            return;
        }
        Deque<JsonObject> d = history.computeIfAbsent(id, k -> new ArrayDeque<>());
        // Locks the deque itself because the map is concurrent but ArrayDeque is not.
        synchronized (d) {
            d.addLast(user);
            d.addLast(assistant);
            while (d.size() > turns * 2) {
                d.removeFirst();
            }
        }
    }

    private void rollDay() {
        // Compares with the system-default date; the reset happens on the first check after
        // midnight, wiping per-sender and total counts together.
        LocalDate today = LocalDate.now();
        if (!today.equals(countDay)) {
            countDay = today;
            dailyCount.clear();
            totalToday.set(0);
        }
    }

    // Strips Markdown that chat can't render
    static String cleanForChat(String s) {
        // Example: "**Hi** use `/home`" becomes "Hi use /home"; quoteReplacement keeps $ and
        // backslashes in the kept text literal.
        s = BOLD.matcher(s).replaceAll(m -> Matcher.quoteReplacement(
                m.group(1) != null ? m.group(1) : m.group(2)));
        s = CODE.matcher(s).replaceAll(m -> Matcher.quoteReplacement(m.group(1)));
        // Headers lose their # marks, line bullets become •, carriage returns go and runs of three
        // or more newlines shrink to one blank line.
        s = HEADER.matcher(s).replaceAll("");
        s = BULLET.matcher(s).replaceAll("\u2022 ");
        s = s.replace("\r", "").replaceAll("\n{3,}", "\n\n");
        return s.trim();
    }

    private Component msg(String key, TagResolver... resolvers) {
        // A missing messages entry falls back to the key name parsed as MiniMessage, so a gap in
        // config shows the bare key instead of failing.
        String raw = getConfig().getString("messages." + key, key);
        return MM.deserialize(raw, resolvers);
    }

    private void send(CommandSender to, Component body) {
        // Every message gets the prefix, read fresh from config each time; an empty prefix adds
        // nothing.
        to.sendMessage(prefix().append(body));
    }

    private void broadcast(Component body) {
        // Sends to the whole server audience with the same prefix as send.
        Bukkit.getServer().sendMessage(prefix().append(body));
    }

    private Component prefix() {
        return MM.deserialize(getConfig().getString("messages.prefix", ""));
    }

    private static UUID idOf(CommandSender sender) {
        // Any non-player sender maps to the shared console key.
        return sender instanceof Player p ? p.getUniqueId() : CONSOLE_ID;
    }
}
