// The stand-in Paper server (see README). Started in a server folder as Paper is, it loads every
// plugins/*.jar by its plugin.yml, enables it, hands the COMMANDS lifecycle event's registrar to its
// handlers, then runs console lines and scheduler tasks in order on one server thread. A console
// line is a command of the console, or one of: join <name> [op] [bedrock <device>], as <name>
// <command>, chat <name> <message>, quit <name>. Chat events fire on a thread of their own, as in
// Paper. Tests start it in a folder with the plugin from their classpath.
package standin;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandinServer implements Server, PluginManager, BukkitScheduler, CommandMap {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    // The server's own commands, like vanilla ones: ops and the console only.
    private static final Map<String, String> VANILLA = Map.of("op", "/op <player>",
            "perm", "/perm <player> <permission> <true|false>", "give", "/give <player> <material> [count]",
            "kill", "/kill <player>", "advancement", "/advancement grant <player> only <key>",
            "tp", "/tp <player> <x> <y> <z> [yaw] [pitch] [world]", "summon", "/summon <entity> <x> <y> <z>",
            "stop", "/stop");

    private record Listening(Object listener, Method method, EventPriority priority, boolean ignoreCancelled) {
    }

    /** A plugin named at start that only has a name and a description. */
    private record Named(String getName, String getDescription) implements Plugin, PluginMeta {
        @Override
        public String getVersion() {
            // A fixed version, where a real plugin takes its version from its plugin.yml.
            return "stand-in";
        }

        @Override
        public boolean isEnabled() {
            // Fixed at true; start and stop switch only JavaPlugin instances, so a named plugin
            // still reports enabled after stop, unlike Bukkit, which disables every plugin on
            // shutdown.
            return true;
        }

        @Override
        public PluginMeta getPluginMeta() {
            return this;
        }

        @Override
        public LifecycleEventManager<Plugin> getLifecycleManager() {
            // Unlike a real plugin, which always has a lifecycle manager, a plugin named at start
            // throws here, so it can register no commands or other lifecycle handlers.
            throw new UnsupportedOperationException("stand-in plugins register nothing");
        }
    }

    private record Meta(String getName, String getVersion, String getDescription) implements PluginMeta {
    }

    private final File folder;
    private final List<String> named;
    private final Consumer<String> out;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final List<World> worlds = List.of(
            new StandinWorld("world", World.Environment.NORMAL, Material.GRASS_BLOCK, "plains"),
            new StandinWorld("world_nether", World.Environment.NETHER, Material.NETHERRACK, "nether_wastes"),
            new StandinWorld("world_the_end", World.Environment.THE_END, Material.END_STONE, "the_end"));
    private final List<StandinPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<Listening> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final List<Runnable> commandHandlers = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print(plain(message));
        }
    };
    private final Thread thread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;

    /** named: the stand-in plugins to have (floodgate, PlaceholderAPI or any other name). */
    public StandinServer(File folder, List<String> named, Consumer<String> out) {
        this.folder = folder;
        this.named = named;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        List<String> named = args.length == 2 && args[0].equals("--plugins") ? List.of(args[1].split(",")) : List.of();
        StandinServer server = new StandinServer(new File("."), named, System.out::println);
        server.start(null);
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    server.console(line);
                }
            } catch (Exception ignored) {
            }
            server.console("stop");
        });
        input.setDaemon(true);
        input.start();
        server.thread.join();
        System.exit(0);
    }

    /** Loads and enables the plugins in plugins/, and the one on the classpath when given. */
    public void start(ClassLoader classpathPlugin) throws Exception {
        Bukkit.setServer(this);
        log(Level.INFO, "Starting stand-in Paper server for Minecraft " + getMinecraftVersion());
        VANILLA.forEach((name, usage) -> {
            Command c = new Command(name, "", usage, List.of()) {
                @Override
                public boolean execute(CommandSender sender, String label, String[] args) {
                    // A bad argument (no such player, item or number) is told to the sender.
                    try {
                        return vanilla(sender, name, args);
                    } catch (IllegalArgumentException e) {
                        sender.sendMessage(Component.text(e.getMessage()));
                        return true;
                    }
                }

                @Override
                public boolean testPermissionSilent(CommandSender target) {
                    return !(target instanceof Player p) || p.isOp();
                }
            };
            commands.put(name, c);
            commands.put("minecraft:" + name, c);
        });
        Map<String, String> about = Map.of("floodgate", "Lets Bedrock players join through Geyser",
                "PlaceholderAPI", "Fills in %placeholders% for other plugins");
        named.forEach(n -> plugins.put(n, new Named(n, about.getOrDefault(n, "A plugin named at start") + " (stand-in)")));
        File[] jars = new File(folder, "plugins").listFiles((d, n) -> n.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
            load(loader, loader.findResource("plugin.yml"));
        }
        if (classpathPlugin != null) {
            load(classpathPlugin, classpathPlugin.getResource("plugin.yml"));
        }
        for (Plugin p : plugins.values()) {
            if (p instanceof JavaPlugin jp) {
                log(Level.INFO, "[" + p.getName() + "] Enabling " + p.getName() + " v" + p.getPluginMeta().getVersion());
                try {
                    jp.setEnabled(true);
                } catch (Throwable t) {
                    log(Level.SEVERE, "Error occurred while enabling " + p.getName() + "\n" + trace(t));
                    jp.setEnabled(false);
                }
            }
        }
        commandHandlers.forEach(Runnable::run);
        thread.start();
        log(Level.INFO, "Done! Type a command, or join, as, chat or quit to act as a player.");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void load(ClassLoader loader, URL pluginYml) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = pluginYml.openStream()) {
            yml = new Yaml().load(in);
        }
        Meta meta = new Meta(String.valueOf(yml.get("name")), String.valueOf(yml.get("version")),
                (String) yml.get("description"));
        if (yml.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((perm, v) -> permissionDefaults.put(perm.toString(),
                    v instanceof Map<?, ?> m && m.get("default") != null ? String.valueOf(m.get("default")) : "op"));
        }
        JavaPlugin plugin = loader.loadClass(String.valueOf(yml.get("main"))).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        // Like Bukkit's plugin logger: every record is printed with the plugin's name in front.
        Logger logger = new Logger(meta.getName(), null) {
            @Override
            public void log(LogRecord r) {
                StandinServer.this.log(r.getLevel(), "[" + meta.getName() + "] " + r.getMessage());
            }
        };
        Commands registrar = (node, description, aliases) -> register(meta.getName(), node, description, aliases);
        ReloadableRegistrarEvent<Commands> event = () -> registrar;
        plugin.init(this, meta, new File(folder, "plugins/" + meta.getName()), logger, new LifecycleEventManager<>() {
            @Override
            public <E extends LifecycleEvent> void registerEventHandler(
                    LifecycleEventType<? super Plugin, ? extends E, ?> type, LifecycleEventHandler<? super E> handler) {
                if (type == LifecycleEvents.COMMANDS) {
                    commandHandlers.add(() -> ((LifecycleEventHandler) handler).run(event));
                }
            }
        });
        plugins.put(meta.getName(), plugin);
    }

    /** Puts a Brigadier command in the map under its label, its aliases and plugin:label. */
    private Set<String> register(String plugin, LiteralCommandNode<CommandSourceStack> node, String description,
                                 Collection<String> aliases) {
        Command command = new Command(node.getLiteral(), description == null ? "" : description, "/<command>",
                List.copyOf(aliases)) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                return walk(node, sender, String.join(" ", args));
            }

            @Override
            public boolean testPermissionSilent(CommandSender target) {
                return node.canUse(() -> target);
            }
        };
        Set<String> labels = new LinkedHashSet<>();
        List<String> all = new ArrayList<>(List.of(node.getLiteral()));
        all.addAll(aliases);
        for (String label : all) {
            commands.put(plugin.toLowerCase(Locale.ROOT) + ":" + label, command);
            if (commands.putIfAbsent(label, command) == null) {
                labels.add(label);
            }
        }
        return labels;
    }

    /**
     * Follows the input down the tree: a literal child matches its word, before an argument child,
     * which takes the rest. The input must end at a node that executes, and every node must allow the
     * sender.
     */
    private static boolean walk(CommandNode<CommandSourceStack> node, CommandSender sender, String input) {
        CommandSourceStack source = () -> sender;
        Map<String, Object> values = new HashMap<>();
        String rest = input;
        if (!node.canUse(source)) {
            return false;
        }
        while (!rest.isEmpty()) {
            String word = rest.split(" ", 2)[0];
            List<CommandNode<CommandSourceStack>> usable = node.getChildren().stream().filter(c -> c.canUse(source)).toList();
            CommandNode<CommandSourceStack> next = usable.stream()
                    .filter(c -> c instanceof LiteralCommandNode && c.getName().equals(word)).findFirst()
                    .or(() -> usable.stream().filter(c -> !(c instanceof LiteralCommandNode)).findFirst()).orElse(null);
            if (next == null) {
                return false;
            }
            if (next instanceof LiteralCommandNode) {
                rest = rest.length() > word.length() ? rest.substring(word.length() + 1) : "";
            } else {
                // Unlike Brigadier, which parses each argument with its argument type and can go
                // on to further nodes, an argument node here stores the whole remaining text as a
                // raw String and ends the walk, so no node below it is reached; for example the
                // input "give 5 apples" under a literal give with an argument child named amount
                // maps amount to "5 apples".
                values.put(next.getName(), rest);
                rest = "";
            }
            node = next;
        }
        if (node.getCommand() == null) {
            return false;
        }
        node.getCommand().run(new CommandContext<>(source, values));
        return true;
    }

    /** Queues a console line for the server thread. */
    public void console(String line) {
        tasks.add(() -> run(line.strip()));
    }

    private void run(String line) {
        String[] w = line.split("\\s+");
        StandinPlayer p = w.length > 1 ? find(w[1]) : null;
        switch (w[0]) {
            case "" -> {
            }
            case "join" -> join(w);
            case "as", "chat", "quit" -> {
                if (p == null || !p.online) {
                    print("No player named " + (w.length > 1 ? w[1] : "") + " is online");
                } else if (w[0].equals("quit")) {
                    call(new PlayerQuitEvent(p));
                    p.online = false;
                    p.playedMs += System.currentTimeMillis() - p.joinedAt;
                    sendMessage(Component.text(p.getName() + " left the game"));
                } else {
                    String[] parts = line.split("\\s+", 3);
                    String rest = parts.length == 3 ? parts[2] : "";
                    if (w[0].equals("as")) {
                        dispatch(p, rest);
                    } else {
                        new Thread(() -> chat(p, rest), "Async Chat Thread").start();
                    }
                }
            }
            default -> dispatch(console, line);
        }
    }

    /** join <name> [op] [bedrock <device>]: a new player starts at the world spawn. */
    private void join(String[] w) {
        if (w.length < 2) {
            print("Usage: join <name> [op] [bedrock <device>]");
            return;
        }
        StandinPlayer p = find(w[1]);
        if (p != null && p.online) {
            print(w[1] + " is already online");
            return;
        }
        List<String> flags = Arrays.asList(w);
        int b = flags.indexOf("bedrock");
        if (p == null) {
            p = new StandinPlayer(this, w[1], b > 0 ? (b + 1 < w.length ? w[b + 1] : "unknown") : null,
                    worlds.getFirst().getSpawnLocation());
            players.add(p);
        } else {
            p.playedBefore = true;
        }
        p.op |= flags.contains("op");
        p.online = true;
        p.joinedAt = System.currentTimeMillis();
        call(new PlayerJoinEvent(p));
        sendMessage(Component.text(p.getName() + " joined the game"));
    }

    /** As Paper does, on a thread of its own; an uncancelled message goes to everyone. */
    private void chat(StandinPlayer p, String message) {
        AsyncChatEvent event = new AsyncChatEvent(p, Component.text(message));
        call(event);
        if (!event.isCancelled()) {
            sendMessage(Component.text("<" + p.getName() + "> " + message));
        }
    }

    private void dispatch(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        String[] parts = text.split(" ", -1);
        Command cmd = commands.get(parts[0].toLowerCase(Locale.ROOT));
        try {
            if (cmd == null || !cmd.testPermissionSilent(sender)
                    || !cmd.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length))) {
                sender.sendMessage(Component.text("Unknown or incomplete command, see below for error: "
                        + text + "<--[HERE]"));
            }
        } catch (RuntimeException e) {
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
            log(Level.SEVERE, "Command exception: /" + text + "\n" + trace(e));
        }
    }

    private boolean vanilla(CommandSender sender, String name, String[] a) {
        int n = a.length;
        switch (name) {
            case "op", "kill" -> {
                if (n != 1) {
                    return false;
                }
                StandinPlayer p = player(a[0]);
                if (name.equals("op")) {
                    p.op = true;
                    sender.sendMessage(Component.text("Made " + p.getName() + " a server operator"));
                } else {
                    kill(p);
                    sender.sendMessage(Component.text("Killed " + p.getName()));
                }
            }
            case "perm" -> {
                if (n != 3) {
                    return false;
                }
                player(a[0]).permissions.put(a[1], Boolean.parseBoolean(a[2]));
                sender.sendMessage(Component.text("Set " + a[1] + " to " + Boolean.parseBoolean(a[2]) + " for " + a[0]));
            }
            case "give" -> {
                if (n != 2 && n != 3) {
                    return false;
                }
                StandinPlayer p = player(a[0]);
                Material m = Material.matchMaterial(a[1]);
                if (m == null || m.isAir()) {
                    throw new IllegalArgumentException("Unknown item '" + a[1] + "'");
                }
                int count = n == 3 ? Integer.parseInt(a[2]) : 1;
                int slot = Arrays.asList(p.storage).indexOf(null);
                if (slot < 0) {
                    throw new IllegalArgumentException(p.getName() + "'s inventory is full");
                }
                p.storage[slot] = new ItemStack(m, count);
                sender.sendMessage(Component.text("Gave " + count + " [" + m.getKey().getKey() + "] to " + p.getName()));
            }
            case "advancement" -> {
                if (n != 4 || !a[0].equals("grant") || !a[2].equals("only")) {
                    return false;
                }
                grant(sender, player(a[1]), a[3].contains(":") ? a[3] : "minecraft:" + a[3]);
            }
            case "tp" -> {
                if (n < 4 || n > 7) {
                    return false;
                }
                StandinPlayer p = player(a[0]);
                World w = n == 7 ? worlds.stream().filter(x -> x.getName().equals(a[6])).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("No world named " + a[6])) : p.getWorld();
                p.location = new Location(w, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]),
                        n > 4 ? Float.parseFloat(a[4]) : 0, n > 5 ? Float.parseFloat(a[5]) : 0);
                sender.sendMessage(Component.text("Teleported " + p.getName() + " to " + a[1] + ", " + a[2] + ", " + a[3]));
            }
            case "summon" -> {
                if (n != 4) {
                    return false;
                }
                EntityType type = EntityType.valueOf(a[0].replace("minecraft:", "").toUpperCase(Locale.ROOT));
                World w = sender instanceof Player p ? p.getWorld() : worlds.getFirst();
                ((StandinWorld) w).mobs.add(StandinEntity.spawn(type, new Location(w, Double.parseDouble(a[1]),
                        Double.parseDouble(a[2]), Double.parseDouble(a[3]))));
                sender.sendMessage(Component.text("Summoned new " + type.getKey().getKey()));
            }
            case "stop" -> {
                log(Level.INFO, "Stopping server");
                plugins.values().forEach(p -> {
                    if (p instanceof JavaPlugin jp) {
                        jp.setEnabled(false);
                    }
                });
                running = false;
            }
        }
        return true;
    }

    /** The player dies where they stand, drops what they carry and respawns at the world spawn. */
    private void kill(StandinPlayer p) {
        p.lastDeath = p.location;
        p.deaths++;
        p.diedAt = System.currentTimeMillis();
        Arrays.fill(p.storage, null);
        PlayerDeathEvent event = new PlayerDeathEvent(p, Component.text(p.getName() + " was killed"));
        call(event);
        sendMessage(event.deathMessage());
        p.location = worlds.getFirst().getSpawnLocation();
    }

    private void grant(CommandSender sender, StandinPlayer p, String key) {
        Data.Adv a = (Data.Adv) Data.ADVANCEMENTS.stream().filter(x -> x.getKey().toString().equals(key)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No advancement was found by the key '" + key + "'"));
        String title = a.title() == null ? key : plain(a.title());
        if (p.advancements.add(a)) {
            call(new PlayerAdvancementDoneEvent(p, a));
            if (a.getDisplay() != null && a.doesAnnounceToChat()) {
                sendMessage(Component.text(p.getName() + " has made the advancement [" + title + "]"));
            }
        }
        sender.sendMessage(Component.text("Granted the advancement [" + title + "] to " + p.getName()));
    }

    private StandinPlayer find(String name) {
        return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private StandinPlayer player(String name) {
        StandinPlayer p = find(name);
        if (p == null || !p.online) {
            throw new IllegalArgumentException("No player was found");
        }
        return p;
    }

    /** The plugin.yml default of a permission; one no plugin declares is for ops. */
    String permissionDefault(String permission) {
        return permissionDefaults.getOrDefault(permission, "op");
    }

    void print(String line) {
        synchronized (out) {
            out.accept(line);
        }
    }

    private void log(Level level, String message) {
        print("[" + LocalTime.now().format(TIME) + " " + level.getName() + "]: " + message);
    }

    private static String plain(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    private static String trace(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString().strip();
    }

    private void loop() {
        while (running) {
            try {
                tasks.take().run();
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                log(Level.SEVERE, "A task threw\n" + trace(t));
            }
        }
    }

    /** Handlers run by priority, MONITOR last; a cancelled event skips those that ignore cancelled ones. */
    void call(Event event) {
        // No thread is checked and no lock is held, so handlers of the chat event fired from its
        // own thread can run at the same time as handlers of events fired on the server thread;
        // Bukkit instead throws when an asynchronous event is fired from the server thread and
        // fires synchronous events one at a time under a lock.
        listeners.stream().sorted(Comparator.comparing(Listening::priority))
                .filter(l -> l.method().getParameterTypes()[0].isInstance(event))
                .filter(l -> !(l.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()))
                .forEach(l -> {
                    try {
                        l.method().invoke(l.listener(), event);
                    } catch (InvocationTargetException | IllegalAccessException e) {
                        log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                                + l.listener().getClass().getName() + "\n" + trace(e.getCause() != null ? e.getCause() : e));
                    }
                });
    }

    // --- PluginManager ---------------------------------------------------------------------------

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plugin argument is ignored, so a disabled plugin can still register and its handlers
        // stay in place after stop, whereas Bukkit refuses a disabled plugin and unregisters a
        // plugin's listeners when it is disabled. Only public methods are scanned, while Bukkit
        // also finds non-public handlers declared on the listener's own class.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                m.setAccessible(true);
                listeners.add(new Listening(listener, m, h.priority(), h.ignoreCancelled()));
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = plugins.get(name);
        return p != null && p.isEnabled();
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    // --- BukkitScheduler and CommandMap --------------------------------------------------------

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // A disabled plugin gets an IllegalArgumentException here, where Bukkit throws
        // IllegalPluginAccessException.
        if (plugin == null || !plugin.isEnabled()) {
            throw new IllegalArgumentException("Plugin attempted to register task while disabled");
        }
        tasks.add(task);
        return new BukkitTask() {
        };
    }

    @Override
    public Map<String, Command> getKnownCommands() {
        return commands;
    }

    // --- Server ----------------------------------------------------------------------------------

    @Override
    public Iterable<? extends Audience> audiences() {
        List<Audience> all = new ArrayList<>(getOnlinePlayers());
        all.add(console);
        return all;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public String getMinecraftVersion() {
        // A fixed value, where Paper reports the version it is running.
        return "1.21.4";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A new snapshot on each call, unlike CraftServer's live unmodifiable view, so a list held
        // by a plugin does not change when players join or quit.
        return players.stream().filter(p -> p.online).toList();
    }

    @Override
    public CommandMap getCommandMap() {
        return this;
    }

    @Override
    public List<Recipe> getRecipesFor(ItemStack result) {
        return Data.RECIPES.stream().filter(r -> r.getResult().getType() == result.getType()).toList();
    }

    @Override
    public Iterator<Advancement> advancementIterator() {
        return Data.ADVANCEMENTS.iterator();
    }

    @Override
    public List<World> getWorlds() {
        return worlds;
    }

    /** The stand-in runs no game ticks, so it is never behind. */
    @Override
    public double[] getTPS() {
        return new double[]{20, 20, 20};
    }

    @Override
    public double getAverageTickTime() {
        // Fixed at 0, where Paper reports the mean time of recent ticks in milliseconds.
        return 0;
    }

    @Override
    public int getMaxPlayers() {
        // Fixed at 20, where Bukkit takes max-players from server.properties, which is 20 by
        // default.
        return 20;
    }
}
