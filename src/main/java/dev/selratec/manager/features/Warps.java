/*
 * Implements the server's warp feature: players save named locations, then list, delete and
 * teleport to them through commands, chat prompts and inventory menus. Commands and menu clicks
 * all lead into WarpManager. It keeps the warps in memory, checks names, permissions, per-player
 * limits and passwords, and rewrites the warps file after each create or delete. It also registers
 * an alias command for admin warps. When a player is in warp setup or being asked for a password,
 * the chat listener takes their next message and does the work back on the main thread. Delayed
 * teleports run as a once-per-second countdown per player, and moving to another block or quitting
 * cancels it.
 */
package dev.selratec.manager.features;

import dev.selratec.manager.main;
import dev.selratec.manager.managers.DynamicCommandRegistrar;
import dev.selratec.manager.utils.ConsoleUtil;
import dev.selratec.manager.utils.LocationUtil;
import dev.selratec.manager.utils.MessageUtil;
import dev.selratec.manager.utils.SoundUtil;
import dev.selratec.manager.utils.assets.GUIHolder;
import dev.selratec.manager.utils.assets.ListGUI;
import dev.selratec.manager.utils.assets.SafeTP;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatMessageType;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class Warps implements CommandExecutor, TabCompleter, Listener {

    private final main plugin;
    private final WarpManager warpManager;
    /**
     * Players whose next chat message is read as a warp specification of the form "name pass:...
     * desc:... alias:...". This is a concurrent set because onPlayerChat reads it from the chat
     * event, which can fire off the main thread.
     */
    private final Set<UUID> playersInSetup = ConcurrentHashMap.newKeySet();
    /**
     * Maps a player to the warp their next chat message is checked against as a password. Entries
     * come from the all-warps menu and from teleportToWarp when no password was given. The first
     * reply removes the entry, whether the password is right or wrong.
     */
    private final Map<UUID, WarpData> playersEnteringPassword = new ConcurrentHashMap<>();
    /**
     * Running countdown per player. Its presence makes initiateTeleport refuse a second teleport,
     * and it is what onPlayerMove looks for. Entries here and in teleportStartLocations are added
     * and removed together.
     */
    private final Map<UUID, BukkitTask> activeTeleports = new HashMap<>();
    /**
     * Where each countdown began. Movement is measured from this point rather than from the
     * previous move event, so several small steps that add up to a block change still cancel the
     * teleport.
     */
    private final Map<UUID, Location> teleportStartLocations = new HashMap<>();

    private final DynamicCommandRegistrar commandRegistrar;

    public Warps(main plugin) {
        this.plugin = plugin;
        this.commandRegistrar = new DynamicCommandRegistrar(plugin);
        // Created after the registrar because WarpManager reaches it through getCommandRegistrar
        // when it registers alias commands. The constructor does not read saved warps; the list
        // stays empty until loadWarps runs.
        this.warpManager = new WarpManager(this);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public DynamicCommandRegistrar getCommandRegistrar() {
        return commandRegistrar;
    }

    public WarpManager getWarpManager() {
        return warpManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every branch below needs a location and a UUID, so console senders are turned away
        // first.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }

        // One executor serves warp, warps, setwarp and delwarp. It returns false only for other
        // command names, so Bukkit prints usage only then. Errors already reported to the player
        // still return true.
        switch (command.getName().toLowerCase()) {
            case "warps":
            case "warp":
                if (args.length > 0) {
                    // A null password attempt means that a protected warp the player does not own
                    // starts the chat password prompt instead of failing.
                    warpManager.teleportToWarp(player, args[0], null);
                } else {
                    // With no argument the main menu opens, unless warps.use-gui is set to false.
                    if (!plugin.getConfig().getBoolean("warps.use-gui", true)) {
                        MessageUtil.sendMessage(player, "gui.disabled", "warps.");
                        return true;
                    }
                    new MainWarpGUI(player).open();
                }
                return true;
            case "setwarp":
                if (args.length == 0) {
                    MessageUtil.sendMessage(player, "create.usage", "warps.");
                    return true;
                }
                String warpName = args[0];
                // Keeps everything after the warp name. For example, "/setwarp home pass:abc
                // desc:My base alias:hb" leaves "pass:abc desc:My base alias:hb".
                String input = String.join(" ", args).substring(warpName.length()).trim();

                String password = null;
                String description = null;
                String aliasCommand = null;

                // pass: and alias: take only their own token, while desc: also gathers every
                // following untagged token until the next tag. Tracing the example: "pass:abc"
                // sets the password to "abc", "desc:My" starts "My", "base" makes it "My base",
                // and "alias:hb" closes the description and sets the alias to "hb". Untagged words
                // before any desc: are dropped, and a repeated tag keeps its last value.
                String[] parts = input.split(" ");
                StringBuilder descBuilder = null;
                for (String part : parts) {
                    // Tags match in any case ("PASS:x" works), and the fixed substring length
                    // strips the tag whatever its case. Empty input splits into one empty token,
                    // which matches nothing, so all three values stay null.
                    if (part.toLowerCase().startsWith("pass:")) {
                        if (descBuilder != null) {
                            description = descBuilder.toString();
                            descBuilder = null;
                        }
                        password = part.substring(5);
                    } else if (part.toLowerCase().startsWith("alias:")) {
                        if (descBuilder != null) {
                            description = descBuilder.toString();
                            descBuilder = null;
                        }
                        aliasCommand = part.substring(6);
                    } else if (part.toLowerCase().startsWith("desc:")) {
                        if (descBuilder != null) {
                            description = descBuilder.toString();
                        }
                        descBuilder = new StringBuilder(part.substring(5));
                    } else if (descBuilder != null) {
                        descBuilder.append(" ").append(part);
                    }
                }
                if (descBuilder != null) {
                    description = descBuilder.toString();
                }

                // Name rules, the duplicate check, the limit check and the admin-only handling of
                // the alias all happen inside createWarp.
                warpManager.createWarp(player, warpName, password, description, aliasCommand);
                return true;
            case "delwarp":
                if (args.length == 0) {
                    MessageUtil.sendMessage(player, "delete.usage", "warps.");
                    return true;
                }
                warpManager.deleteWarp(player, args[0]);
                return true;
            default:
                return false;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only holders of the delete permission get suggestions. Holders of the wildcard see every
        // warp, while everyone else sees only warps whose owner UUID matches theirs. Prefix
        // matching ignores case, so "HO" suggests "home".
        if (command.getName().equalsIgnoreCase("delwarp") && args.length == 1 && sender instanceof Player p) {
            if (!p.hasPermission("drteleport.warps.delete")) {
                return Collections.emptyList();
            }
            return warpManager.getAllWarps().stream()
                    .filter(warp -> p.hasPermission("drteleport.warps.*") || warp.getOwnerIdentifier().equals(getWarpManager().getPlayerIdentifier(p)))
                    .map(WarpData::getName)
                    .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        if ((command.getName().equalsIgnoreCase("warp") || command.getName().equalsIgnoreCase("warps")) && args.length == 1) {
            // Every warp name is offered here, password-protected ones included.
            return warpManager.getAllWarps().stream()
                    .map(WarpData::getName)
                    .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        // After the name, each tag is offered unless it already appears anywhere in the typed
        // arguments. alias: is offered only to drteleport.admin holders. For example, "home pass:x
        // d" suggests just "desc:".
        if (command.getName().equalsIgnoreCase("setwarp") && args.length > 1) {
            String lastArg = args[args.length - 1].toLowerCase();
            List<String> completions = new ArrayList<>();
            String fullArgs = String.join(" ", args).toLowerCase();

            if (!fullArgs.contains("pass:")) completions.add("pass:");
            if (!fullArgs.contains("desc:")) completions.add("desc:");
            if (sender.hasPermission("drteleport.admin") && !fullArgs.contains("alias:")) completions.add("alias:");

            return completions.stream()
                    .filter(c -> c.startsWith(lastArg))
                    .collect(Collectors.toList());
        }

        if (command.getName().equalsIgnoreCase("setwarp") && args.length == 1) {
            // An empty list suppresses suggestions for the free-form warp name.
            return new ArrayList<>();
        }

        // Null lets Bukkit fall back to its default completion, which is online player names.
        return null;
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        String message = event.getMessage();

        // The event is cancelled at once so the reply is not broadcast. The rest is scheduled with
        // runTask so that creating the warp and opening inventories happen on the main server
        // thread.
        if (playersInSetup.contains(uuid)) {
            event.setCancelled(true);
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Removing the player first means only this one message is consumed. "cancel"
                    // is compared case-insensitively and before trimming.
                    playersInSetup.remove(uuid);
                    if (message.equalsIgnoreCase("cancel")) {
                        MessageUtil.sendMessage(player, "create.cancelled", "warps.");
                    } else {
                        String input = message.trim();
                        int firstSpace = input.indexOf(' ');
                        String warpName;

                        // Here the name is the text before the first space, unlike the command,
                        // which gets it as a separate argument. "home desc:Big base" gives the
                        // name "home" and the rest "desc:Big base". The rest is parsed by the same
                        // tag rules as setwarp.
                        if (firstSpace == -1) {
                            warpName = input;
                            input = "";
                        } else {
                            warpName = input.substring(0, firstSpace);
                            input = input.substring(firstSpace + 1).trim();
                        }

                        String password = null;
                        String description = null;
                        String aliasCommand = null;

                        String[] parts = input.split(" ");
                        StringBuilder descBuilder = null;
                        for (String part : parts) {
                            if (part.toLowerCase().startsWith("pass:")) {
                                if (descBuilder != null) { description = descBuilder.toString(); descBuilder = null; }
                                password = part.substring(5);
                            } else if (part.toLowerCase().startsWith("alias:")) {
                                if (descBuilder != null) { description = descBuilder.toString(); descBuilder = null; }
                                aliasCommand = part.substring(6);
                            } else if (part.toLowerCase().startsWith("desc:")) {
                                if (descBuilder != null) { description = descBuilder.toString(); }
                                descBuilder = new StringBuilder(part.substring(5));
                            } else if (descBuilder != null) {
                                descBuilder.append(" ").append(part);
                            }
                        }
                        if (descBuilder != null) {
                            description = descBuilder.toString();
                        }
                        warpManager.createWarp(player, warpName, password, description, aliasCommand);
                    }
                    // The main menu reopens whether creation succeeded, failed or was cancelled.
                    if (Warps.this.plugin.getConfig().getBoolean("warps.use-gui", true)) {
                        new MainWarpGUI(player).open();
                    }
                }
            }.runTask(plugin);
        }

        if (playersEnteringPassword.containsKey(uuid)) {
            event.setCancelled(true);
            // The warp is captured now, but teleportToWarp looks it up again by name. A warp
            // deleted in the meantime therefore reports not-found.
            WarpData warp = playersEnteringPassword.get(uuid);
            new BukkitRunnable() {
                @Override
                public void run() {
                    playersEnteringPassword.remove(uuid);
                    if (message.equalsIgnoreCase("cancel")) {
                        MessageUtil.sendMessage(player, "password.cancelled", "warps.");
                        if (Warps.this.plugin.getConfig().getBoolean("warps.use-gui", true)) {
                            new AllWarpsGUI(player, Warps.this.warpManager.getAllWarps(), 0).open();
                        }
                    } else {
                        // The raw message is the attempt, compared exactly and case-sensitively. A
                        // wrong password ends the prompt, so the player has to click or run the
                        // command again.
                        warpManager.teleportToWarp(player, warp.getName(), message);
                    }
                }
            }.runTask(plugin);
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (activeTeleports.containsKey(player.getUniqueId())) {
            Location from = teleportStartLocations.get(player.getUniqueId());
            Location to = event.getTo();

            // Only block coordinates are compared. Looking around or shifting inside the same
            // block keeps the countdown running, but crossing a block boundary cancels the task,
            // clears the action-bar timer and tells the player.
            if (from.getBlockX() != to.getBlockX() || from.getBlockY() != to.getBlockY() || from.getBlockZ() != to.getBlockZ()) {
                activeTeleports.get(player.getUniqueId()).cancel();
                activeTeleports.remove(player.getUniqueId());
                teleportStartLocations.remove(player.getUniqueId());
                player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new net.md_5.bungee.api.chat.TextComponent(""));
                MessageUtil.sendMessage(player, "teleport.cancelled-move", "warps.");
                SoundUtil.playSound(player, "error");
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // A countdown ends with its player's session, so it cannot block teleports after a rejoin.
        BukkitTask task = activeTeleports.remove(event.getPlayer().getUniqueId());
        if (task != null) task.cancel();
        teleportStartLocations.remove(event.getPlayer().getUniqueId());
    }

    /**
     * page is zero-based, so %page% shows page + 1. %maxpage% is the number of pages needed at
     * ListGUI.ITEMS_PER_PAGE items each, with a floor of 1, so an empty list shows "1/1". A count
     * of exactly ITEMS_PER_PAGE gives 1 page, and one more item gives 2.
     */
    private static String getFormattedTitle(main plugin, String configKey, int page, int totalItems) {
        FileConfiguration guiConfig = plugin.getConfigManager().getGuiWarpsConfig();
        String titleRaw = guiConfig.getString(configKey, "&8Warps &8(%page%/%maxpage%)");
        String title = titleRaw.replace("%page%", String.valueOf(page + 1))
                .replace("%maxpage%", String.valueOf(Math.max(1, (int) Math.ceil((double) totalItems / ListGUI.ITEMS_PER_PAGE))));
        return MessageUtil.color(title);
    }

    /**
     * The top-level menu has create, all-warps and my-warps buttons. Clicks are told apart by each
     * item's display name, not by its slot.
     */
    private class MainWarpGUI extends GUIHolder {
        private final Player player;
        private final FileConfiguration guiConfig;

        public MainWarpGUI(Player player) {
            this.player = player;
            this.guiConfig = plugin.getConfigManager().getGuiWarpsConfig();
        }

        @Override
        public Inventory getInventory() {
            int size = guiConfig.getInt("main.size", 27);
            String title = MessageUtil.color(guiConfig.getString("main.title", "&#ff6600&lWarps Menu"));
            // A chest size must be a whole number of rows from 9 to 54. Any other value, such as
            // 30 or 0, falls back to 27.
            if (size % 9 != 0 || size < 9 || size > 54) size = 27;

            Inventory inv = Bukkit.createInventory(this, size, title);

            ItemStack createItem = plugin.getGuiButtonTemplate().createButton("warps", "main.items.create-button", player);
            // A null button is skipped, which leaves its slot empty.
            if (createItem != null) inv.setItem(guiConfig.getInt("main.items.create-button.slot", 11), createItem);

            ItemStack listItem = plugin.getGuiButtonTemplate().createButton("warps", "main.items.all-warps-button", player);
            if (listItem != null) inv.setItem(guiConfig.getInt("main.items.all-warps-button.slot", 13), listItem);

            ItemStack myListItem = plugin.getGuiButtonTemplate().createButton("warps", "main.items.my-warps-button", player);
            if (myListItem != null) inv.setItem(guiConfig.getInt("main.items.my-warps-button.slot", 15), myListItem);

            return inv;
        }

        @Override
        public void onClick(Player clicker, int slot, ItemStack item, ClickType click) {
            // Empty slots and items without meta are ignored. Colour codes are stripped before
            // names are compared.
            if (item == null || !item.hasItemMeta()) return;
            String displayName = ChatColor.stripColor(item.getItemMeta().getDisplayName());
            handleConfigurableClick(displayName);
        }

        private void handleConfigurableClick(String displayName) {
            // Button names are rebuilt from the same config keys and stripped the same way as the
            // clicked name, so colour codes in the config do not affect matching. A name that
            // matches none of the three does nothing.
            String createTitle = ChatColor.stripColor(MessageUtil.color(guiConfig.getString("main.items.create-button.name", "Create Warp")));
            String listTitle = ChatColor.stripColor(MessageUtil.color(guiConfig.getString("main.items.all-warps-button.name", "All Warps")));
            String myListTitle = ChatColor.stripColor(MessageUtil.color(guiConfig.getString("main.items.my-warps-button.name", "My Warps")));

            if (displayName.equals(createTitle)) {
                SoundUtil.playSound(player, "gui_click");
                handleCreateClick();
            } else if (displayName.equals(listTitle)) {
                SoundUtil.playSound(player, "gui_click");
                new AllWarpsGUI(player, warpManager.getAllWarps(), 0).open();
            } else if (displayName.equals(myListTitle)) {
                SoundUtil.playSound(player, "gui_click");
                new MyWarpsGUI(player, warpManager.getWarpsByOwner(player), 0).open();
            }
        }

        private void handleCreateClick() {
            // The inventory is closed so the player can type. Their next chat message then goes to
            // the setup branch of onPlayerChat.
            if (player.hasPermission("drteleport.warps.create")) {
                player.closeInventory();
                MessageUtil.sendMessage(player, "create.enter-name", "warps.");
                playersInSetup.add(player.getUniqueId());
            } else {
                MessageUtil.sendMessage(player, "no-permission", "warps.");
                player.closeInventory();
                SoundUtil.playSound(player, "error");
            }
        }

        public void open() {
            player.openInventory(getInventory());
        }
    }


    /**
     * Paged warp list shared by the all-warps and my-warps views. Each subclass supplies its item
     * template path and its click handling. ListGUI also receives a callback that opens the main
     * menu for a given player.
     */
    private abstract class BaseWarpListGUI extends ListGUI {
        protected final FileConfiguration guiConfig;

        public BaseWarpListGUI(Player player, String title, List<WarpData> warps, int page) {
            super(Warps.this.plugin,player, title, warps, page,p -> new MainWarpGUI(p).open());
            this.guiConfig = plugin.getConfigManager().getGuiWarpsConfig();
        }

        protected abstract String getWarpItemConfigPath();

        @Override
        protected ItemStack getItemStack(Object item) {
            WarpData warp = (WarpData) item;
            boolean isAdmin = player.hasPermission("drteleport.warps.*");
            boolean isOwner = warp.getOwnerIdentifier().equals(warpManager.getPlayerIdentifier(player));

            String configPath = getWarpItemConfigPath();
            // In the all-warps list, admin warps use their own template, but only when that config
            // section exists. Otherwise they look like any other warp.
            if (this instanceof AllWarpsGUI && warp.isAdminWarp() && guiConfig.isConfigurationSection("all-warps-list.admin-warp-item")) {
                configPath = "all-warps-list.admin-warp-item";
            }

            ItemStack head = plugin.getGuiButtonTemplate().createButton(
                    "warps",
                    configPath,
                    player,
                    "%name%", warp.getName(),
                    "%owner%", warp.getOwnerName(),
                    "%date%", warp.getFormattedCreationDate()
            );

            ItemMeta meta = head.getItemMeta();
            List<String> lore = meta.getLore();
            // A template without lore is treated as empty, so the item ends up with only the lines
            // added below.
            if (lore == null) lore = new ArrayList<>();

            String passwordReqMsg = MessageUtil.color(guiConfig.getString(configPath + ".password-required-lore", "&eThis warp requires a password."));
            List<String> newLore = new ArrayList<>();

            // Lines holding a placeholder expand to zero or more lines, and all other lines are
            // copied unchanged. The password line disappears for unprotected warps. The delete
            // hint appears only for wildcard holders and the owner.
            for (String line : lore) {
                if (line.contains("%password_lore%")) {
                    if (warp.hasPassword()) {
                        String[] parts = passwordReqMsg.split("\\\\n|\n"); // Handle literal \n and actual newline
                        for(String part : parts) {
                            newLore.add(line.replace("%password_lore%", part));
                        }
                    }
                } else if (line.contains("%delete_lore%")) {
                    String deleteMsg = MessageUtil.color(guiConfig.getString(configPath + ".delete-lore", "&cShift + Right-Click to Delete"));
                    if (isAdmin || isOwner) {
                        String[] parts = deleteMsg.split("\\\\n|\n");
                        for(String part : parts) {
                            newLore.add(line.replace("%delete_lore%", part));
                        }
                    }
                } else if (line.contains("%description_lore%")) {
                    String desc = warp.getDescription();
                    if (desc != null && !desc.trim().isEmpty()) {
                        // Words are added to the current line until its colour-stripped length
                        // plus the next word would exceed 30. That line is then emitted and a new
                        // one starts with the same prefix. A single word longer than the limit
                        // still ends up on a line of its own.
                        String[] words = desc.split(" ");
                        StringBuilder currentLine = new StringBuilder("&#FFEB5F&l| &f");
                        for (String word : words) {
                            if (ChatColor.stripColor(MessageUtil.color(currentLine.toString())).length() + ChatColor.stripColor(MessageUtil.color(word)).length() > 30) {
                                newLore.add(line.replace("%description_lore%", MessageUtil.color(currentLine.toString().trim())));
                                currentLine = new StringBuilder("&#FFEB5F&l| &f").append(word).append(" ");
                            } else {
                                currentLine.append(word).append(" ");
                            }
                        }
                        // Emits the last partial line unless it holds nothing but the prefix.
                        if (currentLine.length() > 0 && !currentLine.toString().equals("&#FFEB5F&l| &f")) {
                            newLore.add(line.replace("%description_lore%", MessageUtil.color(currentLine.toString().trim())));
                        }
                    } else {
                        // A missing or blank description shows fixed text in place of the
                        // placeholder.
                        newLore.add(line.replace("%description_lore%", MessageUtil.color("&#FFEB5F&l| &fServer public warp")));
                    }
                } else {
                    newLore.add(line);
                }
            }

            meta.setLore(newLore);
            head.setItemMeta(meta);
            return head;
        }
    }

    private class AllWarpsGUI extends BaseWarpListGUI {

        public AllWarpsGUI(Player player, List<WarpData> warps, int page) {
            super(player, getFormattedTitle(Warps.this.plugin, "all-warps-list.title", page, warps.size()), warps, page);
        }

        @Override
        protected String getWarpItemConfigPath() {
            return "all-warps-list.warp-item";
        }

        @Override
        protected void onItemClick(Player player, Object item ,ClickType clickType) {
            WarpData warp = (WarpData) item;
            boolean isAdmin = player.hasPermission("drteleport.warps.*");
            String configPath = getWarpItemConfigPath();
            if (warp.isAdminWarp() && guiConfig.isConfigurationSection("all-warps-list.admin-warp-item")) {
                configPath = "all-warps-list.admin-warp-item";
            }
            String leftClickAction = guiConfig.getString(configPath + ".left-click-action", "teleport");
            String shiftRightClickAction = guiConfig.getString(configPath + ".shift-right-click-action", "delete");

            // Deleting from this list needs the wildcard permission, even for the warp's owner.
            // The list is then rebuilt and reopened on the same page.
            if (clickType.isShiftClick() && clickType.isRightClick() && shiftRightClickAction.equalsIgnoreCase("delete") && isAdmin) {
                warpManager.deleteWarp(player, warp.getName());
                new AllWarpsGUI(player, warpManager.getAllWarps(), this.page).open();
            } else if (clickType.isLeftClick() && leftClickAction.equalsIgnoreCase("teleport")) {
                player.closeInventory();
                // A left click on a protected warp always asks for the password here, even from
                // the owner. The owner exemption is applied later, in teleportToWarp.
                if (warp.hasPassword()) {
                    playersEnteringPassword.put(player.getUniqueId(), warp);
                    MessageUtil.sendMessage(player, "password.prompt", "warps.", "%name%", warp.getName());
                    SoundUtil.playSound(player, "gui_click");
                } else {
                    warpManager.initiateTeleport(player, warp.getLocation(), warp.getName());
                }
            }
        }

        public void open() {
            player.openInventory(getInventory());
        }
    }

    private class MyWarpsGUI extends BaseWarpListGUI {

        public MyWarpsGUI(Player player, List<WarpData> warps, int page) {
            super(player, getFormattedTitle(Warps.this.plugin, "my-warps-list.title", page, warps.size()), warps, page);
        }

        @Override
        protected String getWarpItemConfigPath() {
            return "my-warps-list.warp-item";
        }

        @Override
        protected void onItemClick(Player player, Object item,ClickType clickType) {
            WarpData warp = (WarpData) item;
            String leftClickAction = guiConfig.getString(getWarpItemConfigPath() + ".left-click-action", "teleport");
            String shiftRightClickAction = guiConfig.getString(getWarpItemConfigPath() + ".shift-right-click-action", "delete");

            if (clickType.isShiftClick() && clickType.isRightClick() && shiftRightClickAction.equalsIgnoreCase("delete")) {
                warpManager.deleteWarp(player, warp.getName());
                // The list is rebuilt from current data so the deleted warp disappears, and the
                // same page is kept.
                new MyWarpsGUI(player, warpManager.getWarpsByOwner(player), this.page).open();
            } else if (clickType.isLeftClick() && leftClickAction.equalsIgnoreCase("teleport")) {
                player.closeInventory();
                warpManager.initiateTeleport(player, warp.getLocation(), warp.getName());
            }
        }

        public void open() {
            player.openInventory(getInventory());
        }
    }

    /**
     * An inner class, so it shares the outer class's teleport and password maps. It holds every
     * warp in memory, and each successful create or delete writes the whole list back through
     * saveWarps.
     */
    public class WarpManager {
        private final Warps warpsFeature;
        private List<WarpData> warps = new ArrayList<>();

        public WarpManager(Warps warpsFeature) {
            this.warpsFeature = warpsFeature;
        }
        public String getPlayerIdentifier(Player player) {
            // Ownership is keyed by the UUID string, so a renamed player keeps their warps.
            // ownerName is stored separately, for display only.
            return player.getUniqueId().toString();
        }

        public void addWarpExternal(String name, String ownerId, String ownerName, Location loc) {
            // Adds an admin warp with no password, stamped with the current time. It is neither
            // saved nor given an alias here, and reaches the file at the next saveWarps.
            warps.add(new WarpData(name, ownerId, ownerName, loc, null, System.currentTimeMillis(), true, null, null));
        }

        public void createWarp(Player player, String name, String password, String description, String aliasCommand) {
            // Checks run in this order: name taken, then name characters, then the owner's limit.
            // Each failure messages the player and returns before anything is stored. getWarp
            // ignores case, so "Home" blocks "home".
            if (getWarp(name).isPresent()) {
                MessageUtil.sendMessage(player, "create.name-exists", "warps.", "%name%", name); SoundUtil.playSound(player, "error");
                return;
            }
            // The name must be one or more ASCII letters, digits or underscores. An empty name
            // fails.
            if (!name.matches("^[a-zA-Z0-9_]+$")) {
                MessageUtil.sendMessage(player, "create.invalid-name", "warps.");
                SoundUtil.playSound(player, "error");
                return;
            }

            int limit = getWarpLimit(player);
            // With a limit of 3, a player who already owns 3 warps is refused.
            if (getWarpsByOwner(player).size() >= limit) {
                MessageUtil.sendMessage(player, "create.limit-reached", "warps.", "%limit%", String.valueOf(limit)); return;
            }

            // drteleport.admin makes this an admin warp: it sorts first, can use the admin item
            // template, and is the only kind that gets an alias command.
            boolean isAdminWarp = player.hasPermission("drteleport.admin");

            WarpData newWarp = new WarpData(name, getPlayerIdentifier(player), player.getName(), player.getLocation(), password, System.currentTimeMillis(), isAdminWarp, description, aliasCommand);
            warps.add(newWarp);

            // A non-admin warp still keeps the alias text in its data, but no command is
            // registered for it.
            if (isAdminWarp && aliasCommand != null && !aliasCommand.isEmpty()) {
                warpsFeature.getCommandRegistrar().registerAliasCommand(aliasCommand, name);

                // Auto-whitelist the alias command
                if (warpsFeature.plugin.getConfig().getBoolean("warps.auto-whitelist", true)) {
                    String format = warpsFeature.plugin.getConfig().getString("warps.whitelist-command-format", "cw add default %command%");
                    // With the default format and the alias "hb", the console runs "cw add default
                    // hb".
                    String cmdToRun = format.replace("%command%", aliasCommand);
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmdToRun);
                }
            }

            MessageUtil.sendMessage(player, "create.success", "warps.", "%name%", name);
            SoundUtil.playSound(player, "success");
            saveWarps();
        }

        public void deleteWarp(Player player, String name) {
            // Lookup ignores case, as in createWarp.
            Optional<WarpData> warpOpt = getWarp(name);
            if (warpOpt.isEmpty()) {
                MessageUtil.sendMessage(player, "teleport.not-found", "warps.", "%name%", name); SoundUtil.playSound(player, "error"); return;
            }

            WarpData warp = warpOpt.get();
            boolean isAdmin = player.hasPermission("drteleport.warps.*");
            boolean isOwner = warp.getOwnerIdentifier().equals(getPlayerIdentifier(player));

            // Only the owner or a wildcard holder may delete.
            if (!isAdmin && !isOwner) {
                MessageUtil.sendMessage(player, "delete.not-owner", "warps.");
                SoundUtil.playSound(player, "error");
                return;
            }

            // The alias command is removed before the warp, so it does not outlive the warp it
            // points to.
            if (warp.isAdminWarp() && warp.getAliasCommand() != null && !warp.getAliasCommand().isEmpty()) {
                warpsFeature.getCommandRegistrar().unregisterAliasCommand(warp.getAliasCommand());
            }

            // Removes the same instance getWarp found in the list.
            warps.remove(warp);
            MessageUtil.sendMessage(player, "delete.success", "warps.", "%name%", name); SoundUtil.playSound(player, "success"); saveWarps();
        }

        public void teleportToWarp(Player player, String name, String passwordAttempt) {
            Optional<WarpData> warpOpt = getWarp(name);
            if (warpOpt.isEmpty()) {
                MessageUtil.sendMessage(player, "teleport.not-found", "warps.", "%name%", name); SoundUtil.playSound(player, "error"); return;
            }
            WarpData warp = warpOpt.get();

            boolean isOwner = warp.getOwnerIdentifier().equals(getPlayerIdentifier(player));

            // Owners always skip the password. For others, a null attempt opens the chat prompt,
            // and any other attempt must equal the stored password exactly, case included.
            if (warp.hasPassword() && !isOwner) {
                if (passwordAttempt == null) {
                    playersEnteringPassword.put(player.getUniqueId(), warp);
                    MessageUtil.sendMessage(player, "password.prompt", "warps.", "%name%", warp.getName()); SoundUtil.playSound(player, "gui_click");
                    return;
                }
                if (!warp.getPassword().equals(passwordAttempt)) {
                    MessageUtil.sendMessage(player, "password.incorrect", "warps.");
                    SoundUtil.playSound(player, "error");
                    return;
                }
            }
            // The warp's delay, safety check and countdown are all handled by initiateTeleport.
            initiateTeleport(player, warp.getLocation(), warp.getName()); }

        public List<WarpData> getAllWarps() {
            // Sorts a copy, so the stored order is untouched. Admin warps come first, then oldest
            // first, and equal timestamps keep their stored order because List.sort is stable.
            List<WarpData> sorted = new ArrayList<>(warps);
            sorted.sort((w1, w2) -> {
                if (w1.isAdminWarp() != w2.isAdminWarp()) return w1.isAdminWarp() ? -1 : 1;
                return Long.compare(w1.getCreationTimestamp(), w2.getCreationTimestamp());
            });
            return sorted;
        }

        public List<WarpData> getWarpsByOwner(Player player) {
            String identifier = getPlayerIdentifier(player);
            // Unsorted, in stored order, matched by the UUID string.
            return warps.stream()
                    .filter(w -> w.getOwnerIdentifier().equals(identifier))
                    .collect(Collectors.toList()); }
        /**
         * Returns the earliest warp in the list whose name matches, ignoring case.
         */
        public Optional<WarpData> getWarp(String name) { return warps.stream().filter(warp -> warp.getName().equalsIgnoreCase(name)).findFirst(); }

        public int getWarpLimit(Player player) {
            // Either wildcard means no limit. Otherwise the highest number among
            // drteleport.warps.create.multiple.<n> permissions wins, so holding .2 and .5 gives 5.
            // With none of them, plain create permission allows 1 and anything else allows 0.
            if (player.hasPermission("drteleport.warps.create.multiple.*") || player.hasPermission("drteleport.warps.*")) return Integer.MAX_VALUE;
            return player.getEffectivePermissions().stream()
                    .map(PermissionAttachmentInfo::getPermission)
                    .filter(p -> p.startsWith("drteleport.warps.create.multiple."))
                    .map(p -> p.substring("drteleport.warps.create.multiple.".length()))
                    .mapToInt(s -> {
                        // A suffix that is not a number counts as 0.
                        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return 0; }
                    })
                    .max()
                    .orElse(player.hasPermission("drteleport.warps.create") ? 1 : 0);
        }

        public void initiateTeleport(Player player, Location location, String warpName) {
            // A countdown already running for this player makes the call a no-op.
            // SafeTP.safeTeleport returning false also stops it before any delay starts.
            if (activeTeleports.containsKey(player.getUniqueId())) return;
            if (!SafeTP.safeTeleport(player, location)) return;
            int delay = plugin.getConfig().getInt("warps.teleport-delay", 5);

            // A delay of zero or less, or the bypass permission, teleports at once with no
            // countdown.
            if (delay <= 0 || player.hasPermission("drteleport.warps.bypasscooldown")) {
                player.teleport(location);
                MessageUtil.sendMessage(player, "teleport.success", "warps.", "%name%", warpName);
                SoundUtil.playSound(player, "success");
                return;
            }
            // The start point is recorded before scheduling, for onPlayerMove to measure against.
            teleportStartLocations.put(player.getUniqueId(), player.getLocation());
            SoundUtil.playSound(player, "teleport_initiated");

            // Runs every 20 ticks, starting at the next tick. With a delay of 5 it shows 5, 4, 3,
            // 2, 1 on the action bar, and on the sixth run it teleports, clears the bar, drops
            // both map entries and stops itself.
            BukkitTask task = new BukkitRunnable() {
                private int timeLeft = delay;
                @Override
                public void run() {
                    if (timeLeft <= 0) {
                        player.teleport(location);
                        MessageUtil.sendMessage(player, "teleport.success", "warps.", "%name%", warpName);
                        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new net.md_5.bungee.api.chat.TextComponent(""));
                        SoundUtil.playSound(player, "success");
                        activeTeleports.remove(player.getUniqueId());
                        teleportStartLocations.remove(player.getUniqueId());
                        cancel();
                    } else {
                        String timerMessage = MessageUtil.getMessage("teleport.timer", "warps.", "%time%", String.valueOf(timeLeft));
                        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, net.md_5.bungee.api.chat.TextComponent.fromLegacyText(timerMessage));
                        SoundUtil.playSound(player, "tick");
                        timeLeft--;
                    }
                }
            }.runTaskTimer(plugin, 0L, 20L);
            // Stored so that onPlayerMove and onPlayerQuit can cancel the task and a second
            // initiateTeleport is refused.
            activeTeleports.put(player.getUniqueId(), task);
        }

        public void loadWarps() {
            // Clearing first makes a reload replace the list instead of adding duplicates. Each
            // key under "warps" is a warp name.
            warps.clear(); ConfigurationSection warpsSection = warpsFeature.plugin.getConfigManager().getWarpsConfig().getConfigurationSection("warps");
            if (warpsSection == null) {
                if (!plugin.getConfig().getBoolean("test-mode", false)) ConsoleUtil.info("No warp data found to load.");
                return;
            }
            for (String warpName : warpsSection.getKeys(false)) {
                String path = warpName + ".";
                String ownerId = warpsSection.getString(path + "ownerIdentifier");
                String ownerName = warpsSection.getString(path + "ownerName");
                String locStr = warpsSection.getString(path + "location");
                String password = warpsSection.getString(path + "password");
                String description = warpsSection.getString(path + "description");
                String aliasCommand = warpsSection.getString(path + "aliasCommand");
                // A missing timestamp reads as 0, so such warps sort before dated ones in their
                // group. A missing admin flag reads as false.
                long timestamp = warpsSection.getLong(path + "creationTimestamp");
                boolean isAdminWarp = warpsSection.getBoolean(path + "isAdminWarp", false);
                Location loc = LocationUtil.deserialize(locStr);
                // Entries whose location string does not deserialize are skipped with a console
                // warning. Admin warps that load get their alias command registered again.
                if (loc != null) {
                    warps.add(new WarpData(warpName, ownerId, ownerName, loc, password, timestamp, isAdminWarp, description, aliasCommand));
                    if (isAdminWarp && aliasCommand != null && !aliasCommand.isEmpty()) {
                        warpsFeature.getCommandRegistrar().registerAliasCommand(aliasCommand, warpName);
                    }
                } else {
                    ConsoleUtil.warn("Could not load warp '" + warpName + "' due to an invalid location.");
                }
            }
        }

        public void saveWarps() {
            FileConfiguration warpsConfig = warpsFeature.plugin.getConfigManager().getWarpsConfig();
            // Clearing the section first makes deleted warps disappear from the file. Null fields,
            // such as no password, leave no key, because setting null removes the path.
            warpsConfig.set("warps", null);
            for (WarpData warp : warps) {
                // The warp name becomes a path segment under "warps", the same key loadWarps reads
                // back.
                String path = "warps." + warp.getName() + ".";
                warpsConfig.set(path + "ownerIdentifier", warp.getOwnerIdentifier());
                warpsConfig.set(path + "ownerName", warp.getOwnerName());
                warpsConfig.set(path + "location", LocationUtil.serialize(warp.getLocation()));
                warpsConfig.set(path + "password", warp.getPassword());
                warpsConfig.set(path + "description", warp.getDescription());
                warpsConfig.set(path + "aliasCommand", warp.getAliasCommand());
                warpsConfig.set(path + "creationTimestamp", warp.getCreationTimestamp());
                warpsConfig.set(path + "isAdminWarp", warp.isAdminWarp());
            }
            warpsFeature.plugin.getConfigManager().saveWarpsConfig();
        }
    }

    /**
     * Immutable record of one warp. Changing a warp means replacing its object in the list.
     */
    private static class WarpData {
        private final String name;
        private final String ownerIdentifier;
        private final String ownerName;
        private final String password;
        private final Location location;
        private final long creationTimestamp;
        private final boolean isAdminWarp;
        private final String description;
        private final String aliasCommand;

        public WarpData(String name, String ownerId, String ownerName, Location loc, String pass, long time, boolean isAdmin, String desc, String aliasCommand) {
            this.name = name; this.ownerIdentifier = ownerId; this.ownerName = ownerName; this.location = loc;
            this.password = pass; this.creationTimestamp = time; this.isAdminWarp = isAdmin; this.description = desc;
            this.aliasCommand = aliasCommand;
        }

        public WarpData(String name, String ownerId, String ownerName, Location loc, String pass, long time) {
            // Defaults to a non-admin warp with no description and no alias.
            this(name, ownerId, ownerName, loc, pass, time, false, null, null);
        }

        public String getName() { return name; }
        public String getOwnerIdentifier() { return ownerIdentifier; }
        public String getOwnerName() { return ownerName; }
        public Location getLocation() { return location; }
        public String getPassword() { return password; }
        public long getCreationTimestamp() { return creationTimestamp; }
        public boolean isAdminWarp() { return isAdminWarp; }
        /**
         * An empty string counts as no password, so "pass:" with nothing after it leaves the warp
         * unprotected.
         */
        public boolean hasPassword() { return password != null && !password.isEmpty(); }

        public String getFormattedCreationDate() {
            // Formats as yyyy-MM-dd in the JVM's default time zone, using a new formatter on each
            // call.
            return new SimpleDateFormat("yyyy-MM-dd").format(new Date(creationTimestamp));
        }

        public String getDescription() { return description; }
        public String getAliasCommand() { return aliasCommand; }
    }
}
