// Stand-in server (not Bukkit's code): loads plugins/*.jar as a Bukkit server does, with the
// plug-ins YuPay hooks standing beside them, and runs the lines typed on standard input on its
// main thread. Usage: java --add-opens java.base/java.net=ALL-UNNAMED -cp ... standin.StandInServer
// [--without Vault,PlayerPoints,PlaceholderAPI,ProtocolLib,Gateway]
package standin;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;
import java.util.logging.StreamHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.imageio.ImageIO;

import me.clip.placeholderapi.PlaceholderAPI;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.EventException;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInServer implements Server, PluginManager, ServicesManager, BukkitScheduler, ItemFactory {
    /** Read by YuPay through reflection, as on a real server. */
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    final Map<String, Plugin> plugins = new LinkedHashMap<>();
    final Map<String, StandInPlayer> players = new HashMap<>();
    final Set<String> defaultPermissions = new HashSet<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new HashMap<>();
    private final Map<Integer, StandInMap> maps = new HashMap<>();
    final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool();
    final World world = new StandInWorld("world");
    private StandInGateway gateway;
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) { System.out.println("[console] " + ChatColor.stripColor(message)); }

        @Override
        public boolean hasPermission(String name) { return true; }

        @Override
        public String getName() { return "CONSOLE"; }
    };

    public static void main(String[] args) throws Exception {
        StreamHandler handler = new StreamHandler(System.out, new SimpleFormatter() {
            @Override
            public String format(java.util.logging.LogRecord r) {
                return "[" + r.getLevel() + "] [" + r.getLoggerName() + "] " + formatMessage(r) + "\n"
                    + (r.getThrown() == null ? "" : r.getThrown() + "\n");
            }
        }) {
            @Override
            public synchronized void publish(java.util.logging.LogRecord record) {
                super.publish(record);
                flush();
            }
        };
        Logger root = Logger.getLogger("");
        Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
        root.addHandler(handler);

        Set<String> without = new HashSet<>();
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--without")) {
                without.addAll(Arrays.asList(args[i + 1].split(",")));
            }
        }
        StandInServer server = new StandInServer();
        Bukkit.setServer(server);
        server.main.submit(() -> server.start(without)).get();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String typed = line.replace("\r", "");
            boolean stop = server.main.submit(() -> server.typed(typed)).get();
            if (stop) {
                break;
            }
        }
        server.main.submit(server::stop).get();
        System.out.println("Server stopped");
        System.exit(0);
    }

    private void start(Set<String> without) {
        StandInPlugins.hook(this, without);
        if (!without.contains("Gateway")) {
            try {
                gateway = StandInGateway.start(new File("plugins", "YuPay"), new File("plugins", "YuPay.jar"));
            } catch (Exception e) {
                Logger.getLogger("Server").log(Level.SEVERE, "Could not start the payment gateway", e);
            }
        }
        List<JavaPlugin> loaded = new ArrayList<>();
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try (JarFile file = new JarFile(jar)) {
                PluginDescriptionFile description = new PluginDescriptionFile(file.getInputStream(file.getEntry("plugin.yml")));
                URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
                JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
                add(plugin, description);
                description.getPermissions().forEach((name, values) -> {
                    // Only a default of true grants a permission to everyone; Bukkit's not-op
                    // default, true for anyone who is not an op, is not granted here, and op
                    // defaults are covered only by the op check in StandInPlayer.
                    if ("true".equals(String.valueOf(values.get("default")))) {
                        defaultPermissions.add(name);
                    }
                });
                description.getCommands().forEach((name, values) -> {
                    PluginCommand command = new PluginCommand(name, plugin);
                    Object aliases = values == null ? null : values.get("aliases");
                    // Bukkit also accepts a single string as aliases; here only a list is read.
                    if (aliases instanceof List) {
                        command.setAliases(((List<?>) aliases).stream().map(String::valueOf).toList());
                    }
                    commandMap.register(description.getName(), command);
                });
                loaded.add(plugin);
            } catch (Exception e) {
                Logger.getLogger("Server").log(Level.SEVERE, "Could not load " + jar, e);
            }
        }
        // Only jars from the plugins folder get onLoad and setEnabled; the plug-ins added by
        // StandInPlugins.hook are registered but never enabled, unlike a Bukkit server, which
        // enables every plug-in it holds.
        for (JavaPlugin plugin : loaded) {
            System.out.println("Loading " + plugin.getName());
            plugin.onLoad();
        }
        for (JavaPlugin plugin : loaded) {
            System.out.println("Enabling " + plugin.getName());
            plugin.setEnabled(true);
        }
        System.out.println("Done");
    }

    void add(JavaPlugin plugin, PluginDescriptionFile description) {
        File dataFolder = new File("plugins", description.getName());
        plugin.init(this, description, dataFolder, Logger.getLogger(description.getName()));
        plugins.put(description.getName(), plugin);
    }

    private void stop() {
        List<Plugin> all = new ArrayList<>(plugins.values());
        java.util.Collections.reverse(all);
        for (Plugin plugin : all) {
            disablePlugin(plugin);
        }
        if (gateway != null) {
            gateway.stop();
        }
    }

    /** Runs one typed line on the main thread; true to stop. */
    private boolean typed(String line) {
        try {
            String[] words = line.split(" ", 3);
            switch (words[0]) {
                case "":
                    return false;
                case "stop":
                    return true;
                case "op":
                    player(words[1]).op = true;
                    System.out.println("Made " + words[1] + " a server operator");
                    return false;
                case "quit":
                    quit(words[1]);
                    return false;
                case "papi":
                    OfflinePlayer who = words[1].equals("-") ? null : player(words[1]);
                    System.out.println("[papi] " + PlaceholderAPI.setPlaceholders(who, words[2]));
                    return false;
                case "inv":
                    StandInPlayer p = player(words[1]);
                    ItemStack[] contents = p.inventory.getContents();
                    for (int i = 0; i < contents.length; i++) {
                        if (contents[i] != null) {
                            System.out.println("[inv " + p.name + "] " + i + (i == p.inventory.getHeldItemSlot() ? "*" : "") + ": " + contents[i]);
                        }
                    }
                    System.out.println("[inv " + p.name + "] end");
                    return false;
                case "pay":
                    gateway.pay(words[1]);
                    return false;
                case "map":
                    writeMap(Integer.parseInt(words[1]), new File(words[2]));
                    return false;
                case "tab":
                    String[] tabArgs = line.split(" ", 3);
                    tab(player(tabArgs[1]), tabArgs[2].substring(1));
                    return false;
                default:
                    if (StandInPlugins.typed(this, words)) {
                        return false;
                    }
                    if (line.startsWith("/")) {
                        dispatchCommand(console, line.substring(1));
                    } else if (words.length > 1 && words[1].startsWith("/")) {
                        StandInPlayer player = player(words[0]);
                        String message = line.substring(words[0].length() + 1);
                        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
                        callEvent(event);
                        if (!event.isCancelled()) {
                            dispatchCommand(player, message.substring(1));
                        }
                    } else {
                        System.out.println("Unknown line: " + line);
                    }
                    return false;
            }
        } catch (Exception e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Line failed: " + line, e);
            return false;
        }
    }

    /** The named player, joining now if not online. */
    StandInPlayer player(String name) {
        StandInPlayer player = players.computeIfAbsent(name.toLowerCase(), k -> new StandInPlayer(this, name));
        if (!player.online) {
            player.online = true;
            System.out.println(name + " joined the game");
            callEvent(new PlayerJoinEvent(player));
            player.playedBefore = true;
        }
        return player;
    }

    private void quit(String name) {
        StandInPlayer player = players.get(name.toLowerCase());
        if (player != null && player.online) {
            callEvent(new PlayerQuitEvent(player));
            player.online = false;
            System.out.println(name + " left the game");
        }
    }

    private void tab(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        Command command = commandMap.getCommand(words[0]);
        List<String> options = command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        System.out.println("[tab] " + options);
    }

    private void writeMap(int id, File file) throws Exception {
        StandInMap view = maps.get(id);
        for (MapRenderer renderer : view.renderers) {
            renderer.render(view, view, null);
        }
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                image.setRGB(x, y, MapPalette.getColor(view.pixels[y * 128 + x]).getRGB());
            }
        }
        ImageIO.write(image, "png", file);
        System.out.println("Wrote map " + id + " to " + file);
    }

    // ---- Server ----

    @Override
    public String getVersion() { return "stand-in (MC: 1.20.4)"; }

    @Override
    public String getBukkitVersion() { return "1.20.4-R0.1-SNAPSHOT"; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(p -> p.online).toList();
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.online && p.uuid.equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        StandInPlayer player = players.get(name.toLowerCase());
        return player != null && player.online ? player : null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer player = players.get(name.toLowerCase());
        return player != null ? player : new StandInPlayer(this, name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.values().stream().filter(p -> p.uuid.equals(id)).findFirst().orElseGet(() -> new StandInPlayer(this, null, id));
    }

    @Override
    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }

    @Override
    public List<World> getWorlds() { return List.of(world); }

    @Override
    public MapView createMap(World in) {
        StandInMap view = new StandInMap(maps.size());
        maps.put(view.getId(), view);
        return view;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        Command command = commandMap.getCommand(name);
        return command instanceof PluginCommand ? (PluginCommand) command : null;
    }

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public ServicesManager getServicesManager() { return this; }

    @Override
    public BukkitScheduler getScheduler() { return this; }

    @Override
    public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public ItemFactory getItemFactory() { return this; }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        Command command = commandMap.getCommand(words[0]);
        if (command == null) {
            System.out.println(sender == console ? "[dispatched] " + commandLine : "Unknown command: " + words[0]);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    // ---- PluginManager ----

    @Override
    public Plugin getPlugin(String name) { return plugins.get(name); }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, where Bukkit also picks up private handlers declared on
        // the listener class; the annotation's ignoreCancelled is not passed on to HandlerList.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) {
                @SuppressWarnings("unchecked")
                Class<? extends Event> type = (Class<? extends Event>) method.getParameterTypes()[0];
                registerEvent(type, listener, handler.priority(), (l, event) -> {
                    try {
                        method.invoke(l, event);
                    } catch (ReflectiveOperationException e) {
                        throw new EventException(e.getCause() == null ? e : e.getCause());
                    }
                }, plugin);
            }
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {
        HandlerList.register(event, listener, priority, executor, plugin);
    }

    @Override
    public void callEvent(Event event) { HandlerList.call(event); }

    @Override
    public void disablePlugin(Plugin plugin) {
        // Bukkit's disable also cancels the plug-in's scheduled tasks and unregisters its
        // services; here only its listeners are removed, so its tasks and service providers stay.
        if (plugin.isEnabled()) {
            System.out.println("Disabling " + plugin.getName());
            ((JavaPlugin) plugin).setEnabled(false);
            HandlerList.unregisterAll(plugin);
        }
    }

    // ---- ServicesManager ----

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // One provider per service: a later registration replaces the earlier one whatever its
        // priority, where Bukkit keeps them all and getRegistration returns the highest-priority
        // one.
        services.put(service, new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    // ---- BukkitScheduler: the main thread runs tasks in order; 1 tick is 50 ms ----

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskLater(plugin, task, 0); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        // Each tick is counted as 50 ms of wall-clock time on the single main thread rather than
        // as a server tick.
        java.util.concurrent.Future<?> future = main.schedule(() -> guard(task), delayTicks * 50, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        java.util.concurrent.Future<?> future = async.submit(() -> guard(task));
        return () -> future.cancel(false);
    }

    private static void guard(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            Logger.getLogger("Server").log(Level.WARNING, "Task failed", t);
        }
    }

    // ---- ItemFactory ----

    @Override
    public ItemMeta getItemMeta(Material material) { return new Meta(); }

    /** Item meta; map items keep their map id in it. */
    public static final class Meta implements MapMeta, Serializable {
        private int mapId = -1;

        @Override
        public int getMapId() { return mapId; }

        @Override
        public void setMapId(int id) { mapId = id; }

        @Override
        public Meta clone() {
            Meta copy = new Meta();
            copy.mapId = mapId;
            return copy;
        }

        @Override
        public boolean equals(Object o) { return o instanceof Meta && ((Meta) o).mapId == mapId; }

        @Override
        public int hashCode() { return mapId; }

        @Override
        public String toString() { return mapId < 0 ? "meta" : "map #" + mapId; }
    }

    /** A map and its canvas. */
    static final class StandInMap implements MapView, MapCanvas {
        private final int id;
        final List<MapRenderer> renderers = new ArrayList<>();
        final byte[] pixels = new byte[128 * 128];

        StandInMap(int id) { this.id = id; }

        @Override
        public int getId() { return id; }

        @Override
        public List<MapRenderer> getRenderers() { return new ArrayList<>(renderers); }

        @Override
        public void addRenderer(MapRenderer renderer) { renderers.add(renderer); }

        @Override
        public boolean removeRenderer(MapRenderer renderer) { return renderers.remove(renderer); }

        /**
         * Ignored; no cursor position is tracked.
         */
        @Override
        public void setTrackingPosition(boolean trackingPosition) {
        }

        /**
         * No bounds check: Bukkit's canvas ignores pixels outside 0 to 127, while here x = 130, y
         * = 0 writes pixel (2, 1), and any index past the array throws.
         */
        @Override
        public void setPixel(int x, int y, byte color) { pixels[y * 128 + x] = color; }

        /**
         * Same index as setPixel, with no range check; Bukkit gives 0 outside the canvas.
         */
        @Override
        public byte getPixel(int x, int y) { return pixels[y * 128 + x]; }
    }

    /** The one world; dropped items are printed and can be removed. */
    final class StandInWorld implements World {
        private final String name;
        private final AtomicInteger drops = new AtomicInteger();

        StandInWorld(String name) { this.name = name; }

        @Override
        public String getName() { return name; }

        @Override
        public Item dropItemNaturally(Location location, ItemStack item) {
            System.out.println("[world] dropped " + item + " as item #" + drops.incrementAndGet());
            return StandInPlugins.droppedItem(location, item);
        }
    }
}
