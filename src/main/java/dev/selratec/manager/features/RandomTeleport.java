/*
 * Runs /rtp. It resolves the target and the world, applies permission and cooldown checks,
 * searches for a safe random spot, then teleports after an optional countdown that moving or
 * quitting cancels. activeTeleports marks a player as busy from the moment the search is queued
 * until the teleport finishes or is cancelled, and it refuses overlapping requests.
 * teleportStartLocations is filled only when a countdown begins, which lets the move listener tell
 * a pending search from a running countdown. cooldowns keeps the request time of each
 * self-teleport; a failed search removes it again.
 */
package dev.selratec.manager.features;

import dev.selratec.manager.main;
import dev.selratec.manager.utils.MessageUtil;
import dev.selratec.manager.utils.SoundUtil;
import dev.selratec.manager.utils.assets.SafeTP;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.generator.WorldInfo;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class RandomTeleport implements CommandExecutor, TabCompleter, Listener {

    private final main plugin;

    /**
     * Holds the millisecond timestamp of each player's last self-requested teleport. The only
     * removal is after a failed search.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();

    /**
     * Holds the search task first, then the countdown task. A key being present means a teleport
     * is in progress for that player.
     */
    private final Map<UUID, BukkitTask> activeTeleports = new HashMap<>();
    private final Map<UUID, Location> teleportStartLocations = new HashMap<>();
    public RandomTeleport(main plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("drteleport.rtp")) {
            MessageUtil.sendMessage(sender, "no-permission", "rtp.");
            return true;
        }

        // Accepts three forms. No arguments uses the configured default world, world <name>
        // teleports the sender, and world <name> player <name> also needs the others permission.
        Player target; World world;
        if (args.length == 0) {
            if (!(sender instanceof Player)) { sender.sendMessage("§cUsage: /rtp world <world> [player]"); return true; }
            target = (Player) sender;
            String defaultWorldName = plugin.getConfig().getString("rtp.default-world", "world");
            world = Bukkit.getWorld(defaultWorldName);
            // Falls back to the player's current world when the configured default world is not
            // loaded.
            if (world == null) world = target.getWorld();
        } else if (args.length == 2 && args[0].equalsIgnoreCase("world")) {
            if (!(sender instanceof Player)) { sender.sendMessage("§cUsage: /rtp world <world> [player]"); return true; }
            target = (Player) sender;
            world = Bukkit.getWorld(args[1]);
        } else if (args.length == 4 && args[0].equalsIgnoreCase("world") && args[2].equalsIgnoreCase("player")) {
            if (!sender.hasPermission("drteleport.rtp.others")) { MessageUtil.sendMessage(sender, "no-permission", "rtp."); return true; }
            world = Bukkit.getWorld(args[1]);
            target = Bukkit.getPlayer(args[3]);
        } else {
            MessageUtil.sendMessage(sender, "usage", "rtp.");
            return true;
        }

        if (world == null) { MessageUtil.sendMessage(sender, "invalid-world", "rtp.", "%world%", args.length > 1 ? args[1] : "unknown"); return true; }
        // target can only be null in the four-argument form, so args[3] exists whenever it is
        // read.
        if (target == null) { MessageUtil.sendMessage(sender, "player-not-found", "rtp.", "%player%", args[3]); return true; }
        // World access is checked on the sender, not on the target.
        if (!sender.hasPermission("drteleport.rtp.world." + world.getName()) && !sender.hasPermission("drteleport.rtp.world.*")) {
            MessageUtil.sendMessage(sender, "no-world-permission", "rtp.", "%world%", world.getName()); return true;
        }

        if (activeTeleports.containsKey(target.getUniqueId())) {
            MessageUtil.sendMessage(sender, "teleport.already-teleporting", "rtp.");
            return true;
        }

        // The cooldown applies only when a player teleports themself without the bypass
        // permission; teleporting someone else skips it.
        if (sender instanceof Player && target.equals(sender) && !sender.hasPermission("drteleport.rtp.bypasscooldown")) {
            UUID uuid = target.getUniqueId();
            if (cooldowns.containsKey(uuid)) {
                // Remaining time = last request + cooldown seconds × 1000 − now. A request 45 s
                // ago with a 60 s cooldown leaves 15000 ms, shown as 15.
                long timeLeft = (cooldowns.get(uuid) + (plugin.getConfig().getLong("rtp.cooldown", 60) * 1000)) - System.currentTimeMillis();
                if (timeLeft > 0) {
                    MessageUtil.sendMessage(sender, "cooldown", "rtp.", "%time%", String.valueOf(timeLeft / 1000));
                    return true;
                }
            }
            // The stamp is written before the search even starts, so the cooldown counts from the
            // request.
            cooldowns.put(uuid, System.currentTimeMillis());
        }

        prepareTeleport(target, world);
        return true;
    }

    private void prepareTeleport(Player player, World world) {
        MessageUtil.sendMessage(player, "searching", "rtp.");
        SoundUtil.playSound(player, "gui_click");
        // The search reads world blocks, so it runs on the main thread on the next tick. Its task
        // stands in activeTeleports until the timer replaces it, so a second request for the same
        // target is refused while it runs. The result is handled on the tick after, where the
        // timer, teleport and messages run.
        activeTeleports.put(player.getUniqueId(), plugin.getServer().getScheduler().runTask(plugin, () -> {
            Location loc = findSafeLocation(world);
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (loc != null) {
                    initiateTeleportTimer(player, loc, world);
                } else {
                    MessageUtil.sendMessage(player, "failed", "rtp.");
                    SoundUtil.playSound(player, "error");
                    // After a failed search the stamp is dropped, so the player can retry at once.
                    cooldowns.remove(player.getUniqueId());
                    cleanup(player.getUniqueId());
                }
            });
        }));
    }

    private void initiateTeleportTimer(Player player, Location destination, World world) {
        // The delay is in seconds, because the countdown below runs every 20 ticks.
        int delay = plugin.getConfig().getInt("rtp.delay", 5);

        // cleanup clears the search-task entry before the instant teleport, so the player is no
        // longer marked busy afterwards.
        if (delay <= 0 || player.hasPermission("drteleport.rtp.bypassdelay")) {
            cleanup(player.getUniqueId());
            completeTeleport(player, destination, world);
            return;
        }

        // Storing the start position is what turns on move-cancelling in onPlayerMove.
        teleportStartLocations.put(player.getUniqueId(), player.getLocation());

        SoundUtil.playSound(player, "teleport_initiated");

        BukkitTask task = new BukkitRunnable() {
            // With delay 3, the action bar shows 3, 2 and 1 on the first three runs. The teleport
            // happens on the fourth run, about 3 seconds after the start.
            private int timeLeft = delay;

            @Override
            public void run() {
                if (!player.isOnline()) {
                    cleanup(player.getUniqueId());
                    this.cancel();
                    return;
                }

                if (timeLeft <= 0) {
                    completeTeleport(player, destination, world);
                    cleanup(player.getUniqueId());
                    this.cancel();
                    return;
                }

                String timerMessage = MessageUtil.getMessage("teleport.timer", "rtp.", "%time%", String.valueOf(timeLeft));
                player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(timerMessage));

                SoundUtil.playSound(player, "tick");
                timeLeft--;
            }
        }.runTaskTimer(plugin, 0L, 20L);

        // Replaces the finished search task, so the move and quit handlers cancel the countdown
        // itself.
        activeTeleports.put(player.getUniqueId(), task);
    }

    private void completeTeleport(Player player, Location location, World world) {
        player.teleport(location);
        MessageUtil.sendMessage(player, "success", "rtp.", "%x%", String.valueOf(location.getBlockX()), "%z%", String.valueOf(location.getBlockZ()), "%world%", world.getName());
        // An empty action bar message clears the countdown text.
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(""));
        SoundUtil.playSound(player, "success");
    }

    private void cleanup(UUID uuid) {
        activeTeleports.remove(uuid);
        teleportStartLocations.remove(uuid);
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Players with no pending teleport leave here after a single map lookup.
        if (!activeTeleports.containsKey(uuid)) {
            return;
        }

        Location from = teleportStartLocations.get(uuid);
        if (from == null) {
            // The search is still running, so no countdown has started yet.
            return;
        }

        Location to = event.getTo();

        // Only a change of block cancels; turning the head or moving within the same block does
        // not.
        if (from.getBlockX() != to.getBlockX() || from.getBlockY() != to.getBlockY() || from.getBlockZ() != to.getBlockZ()) {
            BukkitTask task = activeTeleports.get(uuid);
            if (task != null) {
                task.cancel();
            }
            cleanup(uuid);

            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(""));
            MessageUtil.sendMessage(player, "teleport.cancelled-move", "rtp.");
            SoundUtil.playSound(player, "error");
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Cancels whichever search or countdown is pending and drops both entries for the
        // departing player.
        if (activeTeleports.containsKey(uuid)) {
            activeTeleports.get(uuid).cancel();
            cleanup(uuid);
        }
    }


    /**
     * Tries up to 20 random columns and returns null if none is inside the border and passes
     * SafeTP.
     */
    private Location findSafeLocation(World world) {
        ConfigurationSection config = plugin.getConfig().getConfigurationSection("rtp.worlds." + world.getName());
        int radius = 5000, centerX = 0, centerZ = 0;
        // Half the border's side length, that is, the distance from its center to an edge.
        double borderSize = world.getWorldBorder().getSize() / 2;

        // A per-world section sets the radius and center and skips the border clamp. Otherwise the
        // 5000 default shrinks to the border unless ignore-worldborder is set; a border of size
        // 2000 gives radius 1000 around the border's center.
        if (config != null) {
            radius = config.getInt("radius", 5000);
            centerX = config.getInt("center-x", 0);
            centerZ = config.getInt("center-z", 0);
        } else {
            boolean ignoreBorder = plugin.getConfig().getBoolean("rtp.ignore-worldborder", false);
            if (!ignoreBorder && radius > borderSize) {
                radius = (int) borderSize;
                centerX = (int) world.getWorldBorder().getCenter().getX();
                centerZ = (int) world.getWorldBorder().getCenter().getZ();
            }
        }
        for (int i = 0; i < 20; i++) {
            // The upper bound is exclusive, so x runs from centerX − radius to centerX + radius −
            // 1. A radius of 0 makes the bounds equal, and nextInt then throws.
            int x = ThreadLocalRandom.current().nextInt(centerX - radius, centerX + radius);
            int z = ThreadLocalRandom.current().nextInt(centerZ - radius, centerZ + radius);
            // Columns outside the world border are skipped before any block is read.
            if (world.getWorldBorder().isInside(new Location(world, x, 64, z))) {
                int y = world.getHighestBlockYAt(x, z);
                // Centered in the block and one above the highest block in the column, so the
                // player stands on top of it.
                Location loc = new Location(world, x + 0.5, y + 1, z + 0.5);
                if (SafeTP.isSafe(loc)) return loc;
            }
        }
        return null;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggestions follow the argument positions of the command forms. The world list holds
        // every loaded world, not filtered by what was typed.
        if (args.length == 1) return List.of("world");
        if (args.length == 2 && args[0].equalsIgnoreCase("world")) return Bukkit.getWorlds().stream().map(WorldInfo::getName).collect(Collectors.toList());
        if (args.length == 3 && args[0].equalsIgnoreCase("world")) return List.of("player");
        return Collections.emptyList();
    }
}
