// Stand-in host: the server behind Bukkit.getServer(); keeps players, worlds, plug-ins, commands and the output.
package host;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.profile.PlayerProfile;

public final class HostServer implements Server {
    private record OfflineRecord(UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override
        public boolean isOnline() { return false; }
    }

    private final File folder;
    private final PrintStream out;
    private final Logger logger;
    /** Plug-ins read this field by reflection (getDeclaredField("commandMap")). */
    private final HostCommandMap commandMap = new HostCommandMap();
    private final HostPluginManager pluginManager = new HostPluginManager(this);
    private final HostScheduler scheduler;
    /** Every player who joined since the start, by lower-cased name; usercache.yml keeps the names of earlier runs. */
    private final Map<String, HostPlayer> players = new LinkedHashMap<>();
    private final Map<String, HostWorld> worlds = new LinkedHashMap<>();
    /** The name of every player who ever joined this server folder, by UUID; read at start, saved on each new player. */
    private final YamlConfiguration userCache;
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) { print("[console]", message); }

        @Override
        public boolean hasPermission(String permission) { return true; }

        @Override
        public String getName() { return "CONSOLE"; }
    };

    HostServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.logger = newLogger("Server");
        this.scheduler = new HostScheduler(logger);
        this.userCache = YamlConfiguration.loadConfiguration(userCacheFile());
    }

    // ---- output ----

    /** Prints each line of text (colours stripped) after the tag; an empty text prints the bare tag. */
    void print(String tag, String text) {
        for (String line : ChatColor.stripColor(text == null ? "" : text).split("\n")) {
            println(line.isEmpty() ? tag : tag + " " + line);
        }
    }

    synchronized void println(String line) { out.println(ChatColor.stripColor(line)); }

    /** Prints "[LEVEL] [name] text", and "    <throwable>" when one is attached. */
    Logger newLogger(String name) {
        Logger result = Logger.getAnonymousLogger();
        result.setUseParentHandlers(false);
        result.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel().getName() + "] [" + name + "]", new SimpleFormatter().formatMessage(record));
                if (record.getThrown() != null) println("    " + record.getThrown());
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        return result;
    }

    static String describe(Location l) {
        return String.format(Locale.ROOT, "%s %.1f %.1f %.1f", l.getWorld().getName(), l.getX(), l.getY(), l.getZ());
    }

    // ---- host side ----

    File getFolder() { return folder; }

    HostCommandMap commandMap() { return commandMap; }

    HostPluginManager plugins() { return pluginManager; }

    HostWorld createWorld(String name, double borderSize) {
        HostWorld world = new HostWorld(this, name, borderSize);
        worlds.put(name.toLowerCase(Locale.ROOT), world);
        return world;
    }

    Location spawn() { return worlds.get("world").getSpawnLocation(); }

    HostPlayer knownPlayer(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }

    HostPlayer addPlayer(String name) {
        HostPlayer player = new HostPlayer(this, name, spawn());
        players.put(name.toLowerCase(Locale.ROOT), player);
        userCache.set(player.getUniqueId().toString(), name);
        try {
            userCache.save(userCacheFile());
        } catch (IOException e) {
            logger.log(Level.WARNING, "Cannot save " + userCacheFile(), e);
        }
        return player;
    }

    private File userCacheFile() { return new File(folder, "usercache.yml"); }

    List<HostPlayer> onlinePlayers() { return players.values().stream().filter(HostPlayer::isOnline).toList(); }

    /** Runs one tick of the scheduler, prints the particle counts, and sleeps the rest of 50 ms. */
    void tick() {
        long start = System.nanoTime();
        scheduler.tick();
        worlds.values().forEach(HostWorld::flushParticles);
        long left = 50 - (System.nanoTime() - start) / 1_000_000;
        if (left > 0) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Completions for a command line: the command's TabCompleter, else names of online players. */
    List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ", -1);
        Command command = commandMap.get(parts[0]);
        if (parts.length < 2 || command == null) return List.of();
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        List<String> result;
        try {
            result = command.tabComplete(sender, parts[0], args);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Exception when " + sender.getName() + " attempted to tab complete " + commandLine, e);
            return List.of();
        }
        if (result != null) return result;
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        return onlinePlayers().stream().map(HostPlayer::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(last)).sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    // ---- Server ----

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public HostPluginManager getPluginManager() { return pluginManager; }

    @Override
    public HostScheduler getScheduler() { return scheduler; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() { return onlinePlayers(); }

    /** Exact name ignoring case, else the only online player whose name starts with it. */
    @Override
    public Player getPlayer(String name) {
        // If two or more online names start with the given text, this stub returns null, whereas
        // Bukkit picks the match whose name length is closest to the text. For example, "al" with
        // Alex and Alfred online gives null here, but Bukkit gives Alex.
        String lower = name.toLowerCase(Locale.ROOT);
        List<HostPlayer> online = onlinePlayers();
        List<HostPlayer> matches = online.stream().filter(p -> p.getName().equalsIgnoreCase(name)).toList();
        if (matches.isEmpty()) matches = online.stream().filter(p -> p.getName().toLowerCase(Locale.ROOT).startsWith(lower)).toList();
        return matches.size() == 1 ? matches.get(0) : null;
    }

    @Override
    public Player getPlayer(UUID id) { return onlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null); }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst()
                .<OfflinePlayer>map(p -> p).orElseGet(() -> new OfflineRecord(id, userCache.getString(id.toString())));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        HostPlayer known = knownPlayer(name);
        return known != null ? known : new OfflineRecord(HostPlayer.offlineId(name), name);
    }

    @Override
    public World getWorld(String name) { return worlds.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    @Override
    public PluginCommand getPluginCommand(String name) { return commandMap.get(name) instanceof PluginCommand command ? command : null; }

    /** Looks the lower-cased label up in the command map; errors in the command are logged, the sender gets a short line. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ");
        String label = parts.length == 0 ? "" : parts[0];
        Command command = commandMap.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + label + "'", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    @Override
    public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Inventory size must be a multiple of 9 between 9 and 54, got " + size);
        }
        return new Inventory(owner, size, title);
    }

    @Override
    public PlayerProfile createPlayerProfile(UUID id) { return new PlayerProfile(id); }
}
