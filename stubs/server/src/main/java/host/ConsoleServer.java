// Stand-in host: the console server; reads one line at a time (join, as, tick, ...) and prints what happens.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class ConsoleServer {
    private static final double DEFAULT_BORDER = 60_000_000;

    private final File folder;
    private final PrintStream out;
    private HostServer server;
    private boolean stopped;

    /** serverFolder is the server's working folder: plug-in data goes to serverFolder/plugins/NAME. */
    public ConsoleServer(File serverFolder, PrintStream out) {
        this.folder = serverFolder.toPath().toAbsolutePath().normalize().toFile();
        this.out = out;
    }

    /** Creates world "world", loads and enables the plug-ins in the given order, then runs one tick. */
    public void start(List<File> pluginPaths) {
        server = new HostServer(folder, out);
        Bukkit.setServer(server);
        server.createWorld("world", DEFAULT_BORDER);
        pluginPaths.forEach(path -> server.plugins().load(path.getAbsoluteFile()));
        server.plugins().enableAll();
        server.tick();
    }

    /** Runs one console line (echoed first as "> line"); false once the server has stopped. */
    public boolean execute(String line) {
        if (stopped) return false;
        String text = line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
        out.println("> " + text);
        try {
            run(text.stripLeading());
        } catch (RuntimeException e) {
            error("Bad line: " + e);
        }
        return !stopped;
    }

    /** Disables the plug-ins in reverse order and prints "[INFO] [Server] Stopped"; later calls do nothing. */
    public void stop() {
        if (stopped || server == null) return;
        stopped = true;
        server.plugins().disableAll();
        server.getLogger().info("Stopped");
    }

    private void run(String line) {
        String[] words = line.trim().split("\\s+");
        String[] rest = line.split(" ", 3);
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "" -> { }
            case "join" -> join(words);
            case "quit" -> {
                HostPlayer player = online(words, 2, "quit NAME");
                if (player == null) return;
                server.plugins().callEvent(new PlayerQuitEvent(player));
                player.setOnline(false, player.isOp());
            }
            case "die" -> {
                HostPlayer player = online(words, 2, "die NAME");
                if (player == null) return;
                // Death goes straight to respawn at spawn with no PlayerRespawnEvent; on a Bukkit
                // server the player stays dead until he respawns and that event fires.
                server.plugins().callEvent(new PlayerDeathEvent(player));
                player.moveTo(server.spawn());
                server.print("[" + player.getName() + " respawns]", HostServer.describe(player.getLocation()));
            }
            case "perm" -> perm(words);
            case "as" -> {
                HostPlayer player = online(rest, 3, "as NAME /command args");
                if (player != null) server.dispatchCommand(player, rest[2]);
            }
            case "tab" -> {
                HostPlayer player = online(rest, 3, "tab NAME /command args");
                if (player != null) server.print("[" + player.getName() + " tab]", String.join(", ", server.tabComplete(player, rest[2])));
            }
            case "chat" -> chat(rest);
            case "click" -> click(words);
            case "move" -> move(words);
            case "tick" -> {
                int ticks = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < ticks; i++) server.tick();
            }
            case "world" -> {
                if (usage(words, 2, "world NAME [BORDER_SIZE]")) return;
                if (server.getWorld(words[1]) != null) {
                    error("World " + words[1] + " already exists");
                } else {
                    server.createWorld(words[1], words.length > 2 ? Double.parseDouble(words[2]) : DEFAULT_BORDER);
                }
            }
            case "setblock" -> setblock(words);
            case "stop" -> stop();
            default -> server.dispatchCommand(server.getConsoleSender(), line);
        }
    }

    private void error(String text) { server.print("[Server]", text); }

    /** Prints the usage and returns true when fewer than count words were given. */
    private boolean usage(String[] words, int count, String usage) {
        if (words.length >= count) return false;
        error("Usage: " + usage);
        return true;
    }

    /** The online player named by words[1], or null after printing why not. */
    private HostPlayer online(String[] words, int count, String usage) {
        if (usage(words, count, usage)) return null;
        HostPlayer player = server.knownPlayer(words[1]);
        if (player == null || !player.isOnline()) {
            error("No player named " + words[1] + " is online");
            return null;
        }
        return player;
    }

    private void join(String[] words) {
        if (usage(words, 2, "join NAME [op]")) return;
        HostPlayer player = server.knownPlayer(words[1]);
        if (player != null && player.isOnline()) {
            error(player.getName() + " is already online");
            return;
        }
        if (player == null) player = server.addPlayer(words[1]);
        player.setOnline(true, words.length > 2 && words[2].equalsIgnoreCase("op"));
        server.plugins().callEvent(new PlayerJoinEvent(player));
    }

    private void perm(String[] words) {
        if (usage(words, 3, "perm NAME NODE [true|false]")) return;
        HostPlayer player = server.knownPlayer(words[1]);
        if (player == null) {
            error("No player named " + words[1] + " has joined");
        } else if (words.length > 3 && !words[3].matches("(?i)true|false")) {
            error("Usage: perm NAME NODE [true|false]");
        } else {
            player.grant(words[2], words.length < 4 || Boolean.parseBoolean(words[3]));
        }
    }

    private void chat(String[] rest) {
        HostPlayer player = online(rest, 3, "chat NAME text");
        if (player == null) return;
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, rest[2]);
        server.plugins().callEvent(event);
        if (event.isCancelled()) return;
        for (HostPlayer other : server.onlinePlayers()) other.sendMessage("<" + player.getName() + "> " + event.getMessage());
    }

    /** InventoryClickEvent on the open view; if not cancelled, the clicked item leaves the slot. */
    private void click(String[] words) {
        HostPlayer player = online(words, 3, "click NAME SLOT [LEFT|RIGHT|SHIFT_LEFT|SHIFT_RIGHT]");
        if (player == null) return;
        int slot = Integer.parseInt(words[2]);
        ClickType type = words.length > 3 ? ClickType.valueOf(words[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT;
        InventoryView view = player.getOpenInventory();
        Inventory top = view.getTopInventory();
        ItemStack item = slot >= 0 && slot < top.getSize() ? top.getItem(slot) : null;
        InventoryClickEvent event = new InventoryClickEvent(view, player, slot, item, type);
        server.plugins().callEvent(event);
        // An uncancelled click just empties the slot and prints the item, whatever the click type;
        // a Bukkit server would move it to the cursor or to another inventory depending on the
        // click.
        if (!event.isCancelled() && item != null) {
            top.setItem(slot, null);
            server.print("[" + player.getName() + " takes]", item.getType().name());
        }
    }

    private void move(String[] words) {
        HostPlayer player = online(words, 5, "move NAME X Y Z [WORLD]");
        if (player == null) return;
        Location from = player.getLocation();
        var world = words.length > 5 ? server.getWorld(words[5]) : from.getWorld();
        if (world == null) {
            error("No world named " + words[5]);
            return;
        }
        Location to = new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                from.getYaw(), from.getPitch());
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
        server.plugins().callEvent(event);
        if (!event.isCancelled()) player.moveTo(to);
    }

    private void setblock(String[] words) {
        if (usage(words, 6, "setblock WORLD X Y Z MATERIAL")) return;
        HostWorld world = (HostWorld) server.getWorld(words[1]);
        Material type = Material.matchMaterial(words[5]);
        if (world == null || type == null) {
            error(world == null ? "No world named " + words[1] : "Unknown material " + words[5]);
            return;
        }
        world.setType(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]), type);
    }

    /** java -jar server-all.jar PLUGIN_PATHS...: the working folder is the server folder; lines come from standard input. */
    public static void main(String[] args) throws IOException {
        PrintStream stdout = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        ConsoleServer console = new ConsoleServer(new File("."), stdout);
        console.start(Arrays.stream(args).map(File::new).toList());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && console.execute(line); line = in.readLine()) {
            // each line is handled by execute
        }
        console.stop();
        stdout.flush();
        System.exit(0);
    }
}
