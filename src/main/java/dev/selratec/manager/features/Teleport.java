/*
 * Runs player-to-player teleport requests (send, accept, deny, cancel, toggle), a command that
 * pulls every other online player to the caller, and a return-to-last-location command, all kept
 * in in-memory maps keyed by player UUID. Sending or accepting first opens a confirmation
 * inventory, and only its confirm click calls createRequest or acceptRequest. Those hand the
 * moving player to initiateTeleport, which either teleports at once or starts a one-second
 * countdown task; the move listener cancels that task when the player leaves their starting block.
 * Listeners record return points on death and on plugin or command teleports, and clear a leaving
 * player's state, while a repeating task drops requests older than the configured expiry.
 */
package dev.selratec.manager.features;

import dev.selratec.manager.main;
import dev.selratec.manager.utils.MessageUtil;
import dev.selratec.manager.utils.SoundUtil;
import dev.selratec.manager.utils.assets.GUIHolder;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class Teleport implements CommandExecutor, TabCompleter, Listener {

    private final main plugin;
    /**
     * Keyed by the target's UUID, so each target holds at most one incoming request, and a later
     * put for the same target replaces the earlier one.
     */
    private final Map<UUID, TeleportRequest> pendingRequests = new ConcurrentHashMap<>();
    /**
     * The single return point per player used by back; it is overwritten by initiateTeleport, by
     * the death listener and by the delayed write in the teleport listener.
     */
    private final Map<UUID, Location> lastLocations = new ConcurrentHashMap<>();
    /**
     * Holds players whose countdown is running. An entry here makes initiateTeleport refuse a
     * second teleport, and it is what the move listener checks.
     */
    private final Map<UUID, BukkitTask> activeTeleports = new ConcurrentHashMap<>();
    /**
     * Holds the position where each countdown began. It is written together with the
     * activeTeleports entry and removed alongside it, so onPlayerMove can read it for any active
     * player.
     */
    private final Map<UUID, Location> teleportStartLocations = new ConcurrentHashMap<>();
    private final Map<UUID, UnsafeTeleport> pendingUnsafeTeleports = new ConcurrentHashMap<>();
    /**
     * Checked only when a request is being sent, so a request already pending before the toggle
     * stays valid.
     */
    private final Set<UUID> tpaToggledOff = new HashSet<>();
    /**
     * Holds the time in milliseconds of each player's last created request. It is written in
     * createRequest, not when the send screen opens, so closing that screen with cancel starts no
     * cooldown.
     */
    private final Map<UUID, Long> tpaCooldowns = new ConcurrentHashMap<>();

    public Teleport(main plugin) {
        this.plugin = plugin;
        // Registering and starting the timer in the constructor means each constructed instance
        // adds its own listener and its own expiry task.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        startRequestExpiryTask();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }
        Player player = (Player) sender;
        switch (command.getName().toLowerCase()) {
            case "tpa":
                // Only the first argument is read; any further arguments are ignored.
                if (args.length == 0) {
                    MessageUtil.sendMessage(player, "tpa.usage", "teleport.");
                } else {
                    handleTpaCommand(player, args[0], RequestType.TPA);
                }
                break;
            case "tpahere":
                if (args.length == 0) {
                    MessageUtil.sendMessage(player, "tpahere.usage", "teleport.");
                } else {
                    handleTpaCommand(player, args[0], RequestType.TPAHERE);
                }
                break;
            case "tpahereall":
                if (!player.hasPermission("drteleport.tpahere.all")) {
                    MessageUtil.sendMessage(player, "no-permission", "teleport.");
                    SoundUtil.playSound(player, "error");
                    return true;
                }
                handleTpaHereAll(player);
                break;
            // The args array is passed on but not read; the request handled is always the single
            // one stored under the accepter.
            case "tpaccept":
                handleTpaAcceptCommand(player, args);
                break;
            case "tpdeny":
                handleTpaDeny(player);
                break;
            case "tpacancel":
                handleTpaCancel(player);
                break;
            case "tpatoggle":
                handleTpaToggle(player);
                break;
            case "back":
                handleBack(player);
                break;
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String cmdName = command.getName().toLowerCase();
        if ((cmdName.equals("tpa") || cmdName.equals("tpahere") || cmdName.equals("tpaccept")) && args.length == 1) {
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Checks run in this order: permission, cooldown, target online, not self, target not toggled
     * off, no duplicate from this requester. Each failure sends a message and returns. Passing
     * every check only opens the send confirmation, and no request exists until confirm is clicked
     * there.
     */
    private void handleTpaCommand(Player requester, String targetName, RequestType type) {
        String permNode = (type == RequestType.TPA) ? "drteleport.tpa" : "drteleport.tpahere";
        if (!requester.hasPermission(permNode)) {
            MessageUtil.sendMessage(requester, "no-permission", "teleport.");
            SoundUtil.playSound(requester, "error");
            return;
        }

        if (!requester.hasPermission("drteleport.tpa.bypasscooldown")) {
            // The configured value is in seconds and is converted to milliseconds, so the default
            // of 60 gives 60000.
            long cooldownTime = plugin.getConfig().getInt("teleport.cooldown", 60) * 1000L;
            if (tpaCooldowns.containsKey(requester.getUniqueId())) {
                // Worked example: a last request at 1,000,000 ms with a 60000 ms cooldown, checked
                // at 1,045,500 ms, leaves 14,500 ms. That shows as 14500/1000+1 = 15 seconds, and
                // the +1 keeps the last partial second from showing as 0.
                long timeLeft = (tpaCooldowns.get(requester.getUniqueId()) + cooldownTime) - System.currentTimeMillis();
                if (timeLeft > 0) {
                    MessageUtil.sendMessage(requester, "tpa.cooldown", "teleport.", "%time%", String.valueOf((timeLeft / 1000) + 1));
                    SoundUtil.playSound(requester, "error");
                    return;
                }
            }
        }

        Player target = Bukkit.getPlayer(targetName);
        if (target == null || !target.isOnline()) {
            MessageUtil.sendMessage(requester, "player-not-found", "teleport.", "%player%", targetName);
            SoundUtil.playSound(requester, "error");
            return;
        }
        if (requester.equals(target)) {
            MessageUtil.sendMessage(requester, "tpa.self", "teleport.");
            SoundUtil.playSound(requester, "error");
            return;
        }
        if (tpaToggledOff.contains(target.getUniqueId())) {
            MessageUtil.sendMessage(requester, "tpa.target-toggled-off", "teleport.", "%player%", target.getName());
            SoundUtil.playSound(requester, "error");
            return;
        }
        // Only a repeat from the same requester is refused. A pending request from a different
        // player falls through, and on confirm it is replaced by this one.
        if (pendingRequests.containsKey(target.getUniqueId()) && pendingRequests.get(target.getUniqueId()).getRequesterId().equals(requester.getUniqueId())) {
            MessageUtil.sendMessage(requester, "tpa.already-sent", "teleport.");
            return;
        }
        new ConfirmationGUI(requester, target, ConfirmationAction.SEND_REQUEST, type).open();
        SoundUtil.playSound(requester, "gui_open");
    }

    private void createRequest(Player requester, Player target, RequestType type) {
        // The cooldown starts here, at confirm time, and is stamped before the request is stored.
        tpaCooldowns.put(requester.getUniqueId(), System.currentTimeMillis());
        TeleportRequest request = new TeleportRequest(requester.getUniqueId(), target.getUniqueId(), type);
        // Overwrites any earlier request to this target, including one from another requester, and
        // that requester receives no message.
        pendingRequests.put(target.getUniqueId(), request);

        MessageUtil.sendMessage(requester, "tpa.request-sent", "teleport.", "%player%", target.getName());
        String sentMsgPath = (type == RequestType.TPA) ? "tpa.request-sent-body" : "tpahere.request-sent-body";
        MessageUtil.sendRichMessage(requester, sentMsgPath, "teleport.", "%player%", target.getName());
        SoundUtil.playSound(requester, "tpa_sent");

        String receivedMsgPath = (type == RequestType.TPA) ? "tpa.request-received-body" : "tpahere.request-received-body";
        MessageUtil.sendRichMessage(target, receivedMsgPath, "teleport.", "%player%", requester.getName());
        SoundUtil.playSound(target, "notify");
    }

    private void handleTpaAcceptCommand(Player accepter, String[] args) {
        // The lookup uses the accepter's UUID because requests are stored under their target.
        TeleportRequest request = pendingRequests.get(accepter.getUniqueId());
        if (request == null) {
            MessageUtil.sendMessage(accepter, "accept.no-request", "teleport.");
            SoundUtil.playSound(accepter, "error");
            return;
        }
        Player requester = Bukkit.getPlayer(request.getRequesterId());
        // A request whose sender is no longer online is removed here rather than kept for the
        // expiry task.
        if (requester == null || !requester.isOnline()) {
            MessageUtil.sendMessage(accepter, "accept.requester-offline", "teleport.");
            SoundUtil.playSound(accepter, "error");
            pendingRequests.remove(accepter.getUniqueId());
            return;
        }
        new ConfirmationGUI(accepter, requester, ConfirmationAction.ACCEPT_REQUEST, request.getType()).open();
        SoundUtil.playSound(accepter, "gui_open");
    }

    /**
     * The request is removed before anything else, so the same request cannot be accepted twice.
     * For TPA the requester moves to the accepter; for TPAHERE the accepter moves to the
     * requester. The destination is read now, so the mover lands where the other player stood at
     * acceptance, even if that player walks away during the countdown.
     */
    private void acceptRequest(Player accepter, TeleportRequest request, Player requester) {
        pendingRequests.remove(accepter.getUniqueId());

        Player playerToTeleport;
        Location destination;

        if (request.getType() == RequestType.TPA) {
            playerToTeleport = requester;
            destination = accepter.getLocation();
            MessageUtil.sendMessage(accepter, "accept.accepted-tpa", "teleport.", "%player%", requester.getName());
            MessageUtil.sendMessage(requester, "accept.request-accepted", "teleport.", "%player%", accepter.getName());
        } else { // TPAHERE
            playerToTeleport = accepter;
            destination = requester.getLocation();
            MessageUtil.sendMessage(accepter, "accept.accepted-tpahere", "teleport.", "%player%", requester.getName());
            MessageUtil.sendMessage(requester, "accept.request-accepted-tpahere", "teleport.", "%player%", accepter.getName());
        }
        SoundUtil.playSound(accepter, "accept");
        SoundUtil.playSound(requester, "success");
        initiateTeleport(playerToTeleport, destination);
    }

    private void handleTpaDeny(Player denier) {
        TeleportRequest request = pendingRequests.get(denier.getUniqueId());
        if (request == null) {
            MessageUtil.sendMessage(denier, "deny.no-request", "teleport.");
            SoundUtil.playSound(denier, "error");
            return;
        }
        Player requester = Bukkit.getPlayer(request.getRequesterId());
        // The requester is looked up before removal, and the request is removed whether or not
        // they are still online; they are told only if online.
        pendingRequests.remove(denier.getUniqueId());
        MessageUtil.sendMessage(denier, "deny.denied-request", "teleport.");
        SoundUtil.playSound(denier, "deny");
        if (requester != null && requester.isOnline()) {
            MessageUtil.sendMessage(requester, "deny.request-denied", "teleport.", "%player%", denier.getName());
            SoundUtil.playSound(requester, "error");
        }
    }

    private void handleTpaCancel(Player requester) {
        // Requests are stored under their target, so finding the caller's own request needs a scan
        // of all values. A requester can have requests pending at several targets, and findFirst
        // cancels just one per call, chosen by map iteration order.
        Optional<TeleportRequest> requestOpt = pendingRequests.values().stream()
                .filter(req -> req.getRequesterId().equals(requester.getUniqueId()))
                .findFirst();
        if (requestOpt.isPresent()) {
            TeleportRequest request = requestOpt.get();
            Player target = Bukkit.getPlayer(request.getTargetId());
            pendingRequests.remove(request.getTargetId());
            MessageUtil.sendMessage(requester, "cancel.cancelled", "teleport.");
            SoundUtil.playSound(requester, "success");
            if (target != null && target.isOnline()) {
                MessageUtil.sendMessage(target, "cancel.request-cancelled", "teleport.", "%player%", requester.getName());
                SoundUtil.playSound(target, "remind");
            }
        } else {
            MessageUtil.sendMessage(requester, "cancel.no-pending-request", "teleport.");
            SoundUtil.playSound(requester, "error");
        }
    }

    private void handleTpaToggle(Player player) {
        // Without the base tpa permission the command does nothing and sends no message. Messages
        // come from the GUI config, with built-in fallback text, and have the prefix added before
        // colour codes are applied.
        if(player.hasPermission("drteleport.tpa")){
            FileConfiguration guiConfig = plugin.getConfigManager().getGuiTpaConfig();
            if (tpaToggledOff.contains(player.getUniqueId())) {
                tpaToggledOff.remove(player.getUniqueId());
                String msg = guiConfig.getString("messages.toggle-on", "&aYou are now accepting tpa requests.");
                player.sendMessage(MessageUtil.color(MessageUtil.getPrefix() + msg));
                SoundUtil.playSound(player, "success");
            } else {
                tpaToggledOff.add(player.getUniqueId());
                String msg = guiConfig.getString("messages.toggle-off", "&cYou are no longer accepting tpa requests.");
                player.sendMessage(MessageUtil.color(MessageUtil.getPrefix() + msg));
                SoundUtil.playSound(player, "deny");
            }
        }
    }

    /**
     * Sends no request and asks for no confirmation: every other online player goes straight to
     * initiateTeleport toward the requester's location, which is read again on each loop pass.
     * Each target gets their own delay, bypass and move-cancel rules. Anyone already counting down
     * is skipped by the guard in initiateTeleport.
     */
    private void handleTpaHereAll(Player requester) {
        MessageUtil.sendMessage(requester, "tpahereall.request-sent", "teleport.");
        SoundUtil.playSound(requester, "success");
        for (Player target : Bukkit.getOnlinePlayers()) {
            if (!target.equals(requester)) {
                initiateTeleport(target, requester.getLocation());
            }
        }
    }

    private void initiateTeleport(Player playerToTeleport, Location destination) {
        // Returns without any message, so a second teleport asked for during a running countdown
        // is dropped and its destination is lost.
        if (activeTeleports.containsKey(playerToTeleport.getUniqueId())) return;

        // The value is in seconds, because the countdown task repeats every 20 ticks, which is one
        // second at the normal tick rate.
        int delay = plugin.getConfig().getInt("teleport.delay", 3);
        // The immediate path applies when the delay is zero or negative, or when the player holds
        // the bypass permission. It saves the current position as the return point before
        // teleporting.
        if (delay <= 0 || playerToTeleport.hasPermission("drteleport.tpa.bypassdelay")) {
            lastLocations.put(playerToTeleport.getUniqueId(), playerToTeleport.getLocation());
            playerToTeleport.teleport(destination);
            playerToTeleport.playSound(destination, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);
            MessageUtil.sendMessage(playerToTeleport, "delay.success", "teleport.");
            return;
        }

        teleportStartLocations.put(playerToTeleport.getUniqueId(), playerToTeleport.getLocation());
        SoundUtil.playSound(playerToTeleport, "teleport_initiated");

        // The task runs at tick 0 and then every 20 ticks. With a delay of 3 it shows 3, 2 and 1
        // at ticks 0, 20 and 40, and teleports at tick 60, so the wait is exactly the delay in
        // seconds.
        BukkitTask task = new BukkitRunnable() {
            private int timeLeft = delay;
            @Override
            public void run() {
                if (timeLeft <= 0) {
                    // The return point is taken at the moment of the move, not when the countdown
                    // began.
                    lastLocations.put(playerToTeleport.getUniqueId(), playerToTeleport.getLocation());
                    playerToTeleport.teleport(destination);
                    MessageUtil.sendMessage(playerToTeleport, "delay.success", "teleport.");
                    // Sending an empty action-bar component clears the countdown text left from
                    // the last tick.
                    playerToTeleport.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(""));
                    playerToTeleport.playSound(destination, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);
                    // Both tracking entries are dropped before the task cancels itself, so later
                    // requests pass the guard and the move listener stops checking this player.
                    activeTeleports.remove(playerToTeleport.getUniqueId());
                    teleportStartLocations.remove(playerToTeleport.getUniqueId());
                    cancel();
                } else {
                    String timerMessage = MessageUtil.getMessage("delay.starting", "teleport.", "%time%", String.valueOf(timeLeft));
                    playerToTeleport.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(timerMessage));
                    SoundUtil.playSound(playerToTeleport, "tick");
                    timeLeft--;
                }
            }
        }.runTaskTimer(plugin, 0L, 20L);
        // Stored under the mover's UUID so that the move listener and the quit handler can find
        // and cancel the task.
        activeTeleports.put(playerToTeleport.getUniqueId(), task);
    }

    private void handleBack(Player player) {
        // Either back permission allows use, whichever way the stored location was recorded.
        if (!player.hasPermission("drteleport.back.teleport") && !player.hasPermission("drteleport.back.death")) {
            MessageUtil.sendMessage(player, "no-permission", "teleport.");
            return;
        }
        // Only one location is kept per player. back itself goes through initiateTeleport, which
        // stores the current position, so using back twice returns the player to where the first
        // back started.
        Location backLocation = lastLocations.get(player.getUniqueId());
        if (backLocation == null) {
            MessageUtil.sendMessage(player, "back.no-location", "teleport.");
            SoundUtil.playSound(player, "error");
            return;
        }
        initiateTeleport(player, backLocation);
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // The death position is stored only for players with the death permission; for others the
        // previous return point stays.
        if (player.hasPermission("drteleport.back.death")) {
            lastLocations.put(player.getUniqueId(), player.getLocation());
            MessageUtil.sendMessage(player, "back.death-location-saved", "teleport.");
        }
    }

    @EventHandler
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        // Teleports with the PLUGIN or COMMAND cause update the return point, which includes this
        // class's own teleports. The from location is captured from the event and written one tick
        // later by a scheduled task.
        if ((event.getCause() == PlayerTeleportEvent.TeleportCause.PLUGIN || event.getCause() == PlayerTeleportEvent.TeleportCause.COMMAND) && player.hasPermission("drteleport.back.teleport")) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    lastLocations.put(player.getUniqueId(), event.getFrom());
                }
            }.runTaskLater(plugin, 1L);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        // Drops requests both to and from the leaving player, along with their countdown, cooldown
        // and toggle state.
        BukkitTask task = activeTeleports.remove(playerId);
        if (task != null) task.cancel();
        teleportStartLocations.remove(playerId);
        pendingRequests.remove(playerId);
        // Requests sent by the leaving player are stored under their targets, so a scan of the
        // values view is needed; removeIf on that view removes the matching map entries. Those
        // targets receive no message.
        pendingRequests.values().removeIf(req -> req.getRequesterId().equals(playerId));
        tpaCooldowns.remove(playerId);
        // Toggle and cooldown state are cleared on quit, so a player who rejoins starts accepting
        // requests with no cooldown.
        tpaToggledOff.remove(playerId);
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // Only players with a running countdown are checked. Whole block coordinates are compared
        // with the start position, so turning the head or moving inside the same block does not
        // cancel: x going from 10.2 to 10.9 stays in block 10, while reaching 11.0 cancels, and so
        // does a jump into the next block up.
        if (activeTeleports.containsKey(player.getUniqueId())) {
            Location from = teleportStartLocations.get(player.getUniqueId());
            Location to = event.getTo();
            if (from.getBlockX() != to.getBlockX() || from.getBlockY() != to.getBlockY() || from.getBlockZ() != to.getBlockZ()) {
                activeTeleports.get(player.getUniqueId()).cancel();
                activeTeleports.remove(player.getUniqueId());
                teleportStartLocations.remove(player.getUniqueId());
                player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(""));
                MessageUtil.sendMessage(player, "delay.cancelled-move", "teleport.");
                SoundUtil.playSound(player, "error");
            }
        }
    }

    /**
     * The sweep first runs after 100 ticks and then every 100 ticks, so a request can outlive its
     * expiry by up to one interval. The expiry is read from config on each run, in seconds.
     */
    private void startRequestExpiryTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                long expiryTime = plugin.getConfig().getLong("teleport.request-expire-time", 60) * 1000L;
                pendingRequests.entrySet().removeIf(entry -> {
                    // Uses a strict comparison. With a 60000 ms expiry, a request aged exactly
                    // 60000 ms survives, and one aged 60001 ms is removed with both players
                    // notified.
                    if ((now - entry.getValue().getTimestamp()) > expiryTime) {
                        Player requester = Bukkit.getPlayer(entry.getValue().getRequesterId());
                        Player target = Bukkit.getPlayer(entry.getValue().getTargetId());
                        if (requester != null) {
                            // The name fallback is used when a player is not online, because
                            // Bukkit.getPlayer then gives null.
                            MessageUtil.sendMessage(requester, "tpa.expired-sender", "teleport.", "%player%", target != null ? target.getName() : "Offline Player");
                            SoundUtil.playSound(requester, "remind");
                        }
                        if (target != null) {
                            MessageUtil.sendMessage(target, "tpa.expired-target", "teleport.", "%player%", requester != null ? requester.getName() : "Offline Player");
                            SoundUtil.playSound(target, "remind");
                            // Closes the target's open confirmation screen, because its accept
                            // would no longer find this request.
                            if (target.getOpenInventory().getTopInventory().getHolder() instanceof ConfirmationGUI) {
                                target.closeInventory();
                            }
                        }
                        // Returning true from removeIf on the entry view removes this request from
                        // the map.
                        return true;
                    }
                    return false;
                });
            }
        }.runTaskTimer(plugin, 100L, 100L);
    }

    private enum RequestType { TPA, TPAHERE }

    /**
     * An immutable record of one request. Its timestamp is taken at construction, which happens at
     * confirm time, and the expiry task measures age from it.
     */
    private static class TeleportRequest {
        private final UUID requesterId;
        private final UUID targetId;
        private final RequestType type;
        private final long timestamp;

        public TeleportRequest(UUID requesterId, UUID targetId, RequestType type) {
            this.requesterId = requesterId;
            this.targetId = targetId;
            this.type = type;
            this.timestamp = System.currentTimeMillis();
        }
        public UUID getRequesterId() { return requesterId; }
        public UUID getTargetId() { return targetId; }
        public RequestType getType() { return type; }
        public long getTimestamp() { return timestamp; }
    }

    private static class UnsafeTeleport {
        private final UUID targetId;
        private final Location destination;
        private final long timestamp;

        public UnsafeTeleport(UUID targetId, Location destination) {
            this.targetId = targetId;
            this.destination = destination;
            this.timestamp = System.currentTimeMillis();
        }
        public UUID getTargetId() { return targetId; }
        public Location getDestination() { return destination; }
        public long getTimestamp() { return timestamp; }
    }

    private enum ConfirmationAction { SEND_REQUEST, ACCEPT_REQUEST }

    /**
     * One instance is built for each screen opened, with viewer, target, action and type fixed at
     * that point. The instance is passed as the inventory holder, which lets the expiry task
     * recognise these screens with instanceof.
     */
    private class ConfirmationGUI extends GUIHolder {
        private final Player viewer;
        private final Player target;
        private final ConfirmationAction action;
        private final RequestType type;
        private final FileConfiguration guiConfig;

        public ConfirmationGUI(Player viewer, Player target, ConfirmationAction action, RequestType type) {
            this.viewer = viewer;
            this.target = target;
            this.action = action;
            this.type = type;
            this.guiConfig = plugin.getConfigManager().getGuiTpaConfig();
        }

        @Override
        public Inventory getInventory() {
            String title = MessageUtil.color(guiConfig.getString("confirmation-menu.title", "&8Confirm Request"));
            // Bukkit requires a chest inventory size that is a multiple of 9. The default of 27
            // gives three rows, which hold all the default slots from 10 to 16.
            int size = guiConfig.getInt("confirmation-menu.size", 27);
            Inventory inv = Bukkit.createInventory(this, size, title);

            if (guiConfig.getBoolean("confirmation-menu.fill-border", true)) {
                ItemStack border = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
                ItemMeta meta = border.getItemMeta();
                meta.setDisplayName(" ");
                border.setItemMeta(meta);
                // Fills every slot with the border first; buttons placed afterwards overwrite
                // their own slots.
                for (int i = 0; i < size; i++) {
                    inv.setItem(i, border);
                }
            }

            // Using ButtonTemplate for all items
            ItemStack cancelBtn = plugin.getGuiButtonTemplate().createButton("tpa", "confirmation-menu.items.cancel-button", viewer);
            // A null button is not placed, so its slot keeps the border pane or stays empty.
            if(cancelBtn != null) inv.setItem(guiConfig.getInt("confirmation-menu.items.cancel-button.slot", 10), cancelBtn);

            String actionLore = "";
            if(action == ConfirmationAction.SEND_REQUEST) {
                actionLore = "Click to send " + target.getName() + " a request";
            } else {
                actionLore = "Click to accept " + target.getName() + "'s request";
            }
            ItemStack confirmBtn = plugin.getGuiButtonTemplate().createButton("tpa", "confirmation-menu.items.confirm-button", viewer, "%action_lore%", actionLore);
            if(confirmBtn != null) inv.setItem(guiConfig.getInt("confirmation-menu.items.confirm-button.slot", 16), confirmBtn);

            ItemStack locItem = plugin.getGuiButtonTemplate().createButton("tpa", "confirmation-menu.items.location-item", viewer,
                    "%world%", target.getWorld().getName(),
                    "%x%", String.format("%.0f", target.getLocation().getX()),
                    "%y%", String.format("%.0f", target.getLocation().getY()),
                    "%z%", String.format("%.0f", target.getLocation().getZ())
            );
            if(locItem != null) inv.setItem(guiConfig.getInt("confirmation-menu.items.location-item.slot", 12), locItem);

            ItemStack headItem = plugin.getGuiButtonTemplate().createButton("tpa", "confirmation-menu.items.player-head", viewer, target, "%player%", target.getName());
            if(headItem != null) inv.setItem(guiConfig.getInt("confirmation-menu.items.player-head.slot", 13), headItem);

            ItemStack pingItem = plugin.getGuiButtonTemplate().createButton("tpa", "confirmation-menu.items.ping-item", viewer, "%ping%", String.valueOf(target.getPing()));
            if(pingItem != null) inv.setItem(guiConfig.getInt("confirmation-menu.items.ping-item.slot", 14), pingItem);

            return inv;
        }

        @Override
        public void onClick(Player clicker, int slot, ItemStack item, ClickType click) {
            // Buttons are identified by their colour-stripped display name compared with the
            // configured names, not by slot. The border pane, named " ", matches neither unless a
            // button is configured with that name.
            if (item == null || !item.hasItemMeta()) return;

            String displayName = ChatColor.stripColor(item.getItemMeta().getDisplayName());
            String confirmName = ChatColor.stripColor(MessageUtil.color(guiConfig.getString("confirmation-menu.items.confirm-button.name")));
            String cancelName = ChatColor.stripColor(MessageUtil.color(guiConfig.getString("confirmation-menu.items.cancel-button.name")));

            if (displayName.equals(confirmName)) {
                clicker.closeInventory();
                if (action == ConfirmationAction.SEND_REQUEST) {
                    createRequest(viewer, target, type);
                } else { // ACCEPT_REQUEST
                    // The stored request is checked again at click time, because it may have
                    // expired, been cancelled or been replaced by another player's while the
                    // screen was open.
                    TeleportRequest req = pendingRequests.get(viewer.getUniqueId());
                    if (req != null && req.getRequesterId().equals(target.getUniqueId())) {
                        acceptRequest(viewer, req, target);
                    } else {
                        MessageUtil.sendMessage(viewer, "accept.no-request", "teleport.");
                    }
                }
            } else if (displayName.equals(cancelName)) {
                clicker.closeInventory();
                // Cancel on the accept screen denies the request shown, unless it has since been
                // replaced by another player's. Cancel on the send screen just closes it, and
                // nothing was ever recorded.
                if (action == ConfirmationAction.ACCEPT_REQUEST) {
                    TeleportRequest req = pendingRequests.get(viewer.getUniqueId());
                    // A missing request still goes through handleTpaDeny, which then reports that
                    // there is no request to deny.
                    if (req == null || req.getRequesterId().equals(target.getUniqueId())) {
                        handleTpaDeny(clicker);
                    } else {
                        MessageUtil.sendMessage(viewer, "deny.no-request", "teleport.");
                    }
                } else {
                    SoundUtil.playSound(clicker, "gui_click");
                }
            }
        }

        public void open() {
            // Builds a fresh inventory on every call, so the location and ping shown reflect the
            // target at the time of opening.
            viewer.openInventory(getInventory());
        }
    }
}
