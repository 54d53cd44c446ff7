/*
 * Runs a player homes feature: commands, inventory menus, timed teleports and persistence of saved
 * locations. Homes live in memory in HomeManager's map from an identifier string to a list of
 * HomeData, which loadHomes fills from the homes config and saveHomes writes back in full after
 * each change. Commands and menu clicks call into HomeManager to create, delete or teleport, and
 * the menus rebuild themselves from that map when reopened. A teleport with a delay is a repeating
 * task tracked in activeTeleports and teleportStartLocations, which the move and quit handlers
 * clear. An admin search sets a flag in adminsInSearch, and the chat handler then takes the next
 * message and handles it on the main thread.
 */
package dev.selratec.manager.features;

import dev.selratec.manager.main;
import dev.selratec.manager.utils.LocationUtil;
import dev.selratec.manager.utils.MessageUtil;
import dev.selratec.manager.utils.SoundUtil;
import dev.selratec.manager.utils.assets.GUIHolder;
import dev.selratec.manager.utils.assets.ListGUI;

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

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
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
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Gerencia o sistema de homes.
 */
public class Homes implements CommandExecutor, TabCompleter, Listener {

    /**
     * Source of the main config, the GUI, homes and signatures configs, and the button templates
     * used by every menu here.
     */
    private final main plugin;
    /**
     * Created in the constructor with this instance, so it shares the teleport maps and the plugin
     * reference of this object.
     */
    private final HomeManager homeManager;
    /**
     * Concurrent set because the chat handler that reads it runs off the main thread, while menu
     * clicks on the main thread add to it.
     */
    private final Set<UUID> adminsInSearch = ConcurrentHashMap.newKeySet();
    /**
     * Kept in step with teleportStartLocations: an entry is added to both when a countdown starts
     * and removed from both on arrival, when movement cancels it or when the player quits.
     */
    private final Map<UUID, BukkitTask> activeTeleports = new HashMap<>();
    /**
     * Block position each countdown started from, read by onPlayerMove without a null check, so it
     * must hold a key whenever activeTeleports does.
     */
    private final Map<UUID, Location> teleportStartLocations = new HashMap<>();

    /**
     * Registering itself as a listener is what makes the chat, move and quit handlers below
     * receive events.
     */
    public Homes(main plugin) {
        this.plugin = plugin;
        this.homeManager = new HomeManager(this);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public HomeManager getHomeManager() { return homeManager; }

    /**
     * Returns true for every handled command name, even after an error message, and false only for
     * an unrecognized name.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every branch needs a Player for homes, menus or teleports, so console senders are
        // rejected first.
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players.");
            return true;
        }
        Player player = (Player) sender;
        // getName is the registered command name, not the typed alias, so aliases route to the
        // same branch.
        String cmdName = command.getName().toLowerCase();

        if (cmdName.equals("homes")) {
            // The menu is on unless homes.use-gui is explicitly false.
            if (!plugin.getConfig().getBoolean("homes.use-gui", true)) {
                MessageUtil.sendMessage(player, "gui.disabled", "homes.");
                return true;
            }
            new MainHomeGUI(player).open();
            return true;
        }

        if (cmdName.equals("home")) {
            // Arguments are joined with spaces, and a purely numeric name maps to a menu slot
            // name: "/home 3" looks up "Home 3", while "/home 3a" or "/home base camp" is used as
            // typed.
            if (args.length > 0) {
                String homeName = String.join(" ", args);
                if (homeName.matches("\\d+")) {
                    homeName = "Home " + homeName;
                }
                homeManager.teleportToHome(player, homeName);
            } else {
                new MainHomeGUI(player).open();
            }
            return true;
        }

        // Uses the same digit-to-"Home N" mapping as /home, so "/delhome 2" deletes "Home 2".
        if (cmdName.equals("delhome")) {
            if (args.length == 0) {
                MessageUtil.sendMessage(player, "delete.usage", "homes.");
                return true;
            }
            String arg = String.join(" ", args);
            if (arg.matches("\\d+")) {
                arg = "Home " + arg;
            }
            homeManager.deleteHome(player, arg);
            return true;
        }
        
        if (cmdName.equals("adminhome")) {
            if (!player.hasPermission("drteleport.homes.admin")) {
                MessageUtil.sendMessage(player, "no-permission", "homes.");
                return true;
            }
            // Copies the identifier key set, which is a live view of the manager's map, so the
            // list the menu pages through does not change while it is open.
            List<String> playerIdentifiers = new ArrayList<>(homeManager.getAllPlayerIdentifiers());
            new AllPlayersGUI(player, playerIdentifiers, 0).open();
            return true;
        }

        return false;
    }

    /**
     * Suggests the sender's own home names only for the first argument, matching the typed prefix
     * case-insensitively.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!(sender instanceof Player)) {
            // Returning null lets Bukkit fall back to its default completion for non-player
            // senders.
            return null;
        }
        Player player = (Player) sender;
        String cmdName = command.getName().toLowerCase();

        if ((cmdName.equals("delhome") || cmdName.equals("home")) && args.length == 1) {
             return homeManager.getHomes(player).stream()
                    .map(HomeData::getName)
                    .filter(n -> n.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        // An empty list, rather than null, suppresses suggestions for other commands and later
        // arguments.
        return new ArrayList<>();
    }

    /**
     * Captures one chat message as a player name from an admin who pressed the search button in
     * AllPlayersGUI.
     */
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        if (!adminsInSearch.contains(uuid)) return;

        // Cancelling keeps the typed name out of public chat.
        event.setCancelled(true);
        String targetName = event.getMessage();

        // The rest runs as a task on the main thread, because it opens inventories and reads
        // config, which the async chat thread should not do.
        new BukkitRunnable() {
            @Override
            public void run() {
                // Search mode ends on the first message whatever it says, so a typo needs a new
                // click on the search button.
                adminsInSearch.remove(uuid);
                if (targetName.equalsIgnoreCase("cancel")) {
                    String msg = plugin.getConfigManager().getGuiHomesConfig().getString("admin-search.cancelled", "&cSearch cancelled.");
                    player.sendMessage(MessageUtil.color(MessageUtil.getPrefix() + msg));
                    return;
                }

                // Resolves the typed name first through the signatures config and then as a
                // lowercase map key. The name as typed, not the stored one, goes into the menu
                // title.
                Optional<String> foundIdentifier = homeManager.findPlayerIdentifierByName(targetName);
                if(foundIdentifier.isPresent()){
                    List<HomeData> homes = homeManager.getHomes(foundIdentifier.get());
                    new AdminHomesListGUI(player, foundIdentifier.get(), targetName, homes, 0).open();
                } else {
                    String msg = plugin.getConfigManager().getGuiHomesConfig().getString("admin-search.not-found", "&cPlayer %name% not found.");
                    player.sendMessage(MessageUtil.color(MessageUtil.getPrefix() + msg.replace("%name%", targetName)));
                }
            }
        }.runTask(plugin);
    }
    
    /**
     * Cancels a running countdown once the player enters another block. Turning the head or moving
     * within one block, such as x 10.2 to 10.9, does not cancel it.
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (activeTeleports.containsKey(player.getUniqueId())) {
            Location from = teleportStartLocations.get(player.getUniqueId());
            Location to = event.getTo();
            // Only integer block coordinates are compared, so small steps and jumps inside the
            // same block are tolerated.
            if (from.getBlockX() != to.getBlockX() || from.getBlockY() != to.getBlockY() || from.getBlockZ() != to.getBlockZ()) {
                // The task is cancelled before both map entries are removed, so it cannot fire
                // after this cancellation.
                activeTeleports.get(player.getUniqueId()).cancel();
                activeTeleports.remove(player.getUniqueId());
                teleportStartLocations.remove(player.getUniqueId());
                // An empty action bar component clears the countdown text left by the timer.
                player.spigot().sendMessage(net.md_5.bungee.api.ChatMessageType.ACTION_BAR, new net.md_5.bungee.api.chat.TextComponent(""));
                MessageUtil.sendMessage(player, "teleport.cancelled-move", "homes.");
                player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_VILLAGER_NO, 1, 1);
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // A countdown ends with its player's session, so it cannot block teleports after a rejoin.
        BukkitTask task = activeTeleports.remove(event.getPlayer().getUniqueId());
        // A player may quit with no countdown running, so the removed task can be null.
        if (task != null) task.cancel();
        teleportStartLocations.remove(event.getPlayer().getUniqueId());
    }


    /**
     * GUI para os jogadores verem suas homes.
     */
    private class MainHomeGUI extends GUIHolder {

        /**
         * The viewer whose homes are shown; clicks use the clicking player instead, which is the
         * same person for a menu opened on oneself.
         */
        private final Player player;
        private final FileConfiguration guiConfig;

        /**
         * The player's actual home limit from permissions or config, used for locking and for
         * click checks.
         */
        private final int realLimit;
        /**
         * realLimit rounded up to one of four layouts: 3 gives 5, 6 gives 7, 8 gives 10, and
         * anything above 10, including 20, gives 14.
         */
        private final int layoutLimit;
        /**
         * Inventory slots for Home 1, Home 2 and so on, in order, so a slot's index plus one is
         * its home number.
         */
        private final List<Integer> homeSlots;
        /**
         * Action button slots, each directly below its home slot in the next row.
         */
        private final List<Integer> actionSlots;

        public MainHomeGUI(Player player) {
            this.player = player;
            this.guiConfig = plugin.getConfigManager().getGuiHomesConfig();

            this.realLimit = homeManager.getHomeLimit(player);

            if (realLimit <= 5) {
                this.layoutLimit = 5;
            } else if (realLimit <= 7) {
                this.layoutLimit = 7;
            } else if (realLimit <= 10) {
                this.layoutLimit = 10;
            } else {
                this.layoutLimit = 14;
            }

            this.homeSlots = getHomeSlots(layoutLimit);
            this.actionSlots = new ArrayList<>();
            for (int slot : homeSlots) {
                // Adding 9 moves one row down, so home slot 11 pairs with action slot 20.
                actionSlots.add(slot + 9);
            }
        }

        @Override
        public Inventory getInventory() {
            String title = MessageUtil.color(guiConfig.getString("main.title", "&8HOMES"));
            // Layouts 5 and 7 use rows two and three, which fit in 36 slots. Layouts 10 and 14
            // reach action slot 43 (34 + 9), which needs 54.
            int size = (layoutLimit <= 7) ? 36 : 54;
            Inventory inv = Bukkit.createInventory(this, size, title);

            // Homes are read again on every call, so reopening shows creations and deletions made
            // since the last build.
            List<HomeData> homes = homeManager.getHomes(player);
            int currentHomesCount = homes.size();

            // Keys are lowercased so the "Home N" lookup is case-insensitive, like
            // HomeManager.getHome.
            Map<String, HomeData> homeMap = new HashMap<>();
            for (HomeData h : homes) {
                homeMap.put(h.getName().toLowerCase(), h);
            }

            // Only names of the form "Home N" appear. Homes with other names get no slot here but
            // still count in currentHomesCount.
            for (int i = 0; i < layoutLimit; i++) {
                int homeNum = i + 1;
                String homeName = "Home " + homeNum;
                int hSlot = homeSlots.get(i);
                int aSlot = actionSlots.get(i);

                boolean isSet = homeMap.containsKey(homeName.toLowerCase());

                boolean limitReached = (currentHomesCount >= realLimit);
                // An unset slot is locked if its number exceeds the limit or the player already
                // has as many homes as the limit. With limit 3 and Home 1 and 2 set, slot 3 is
                // empty and slots 4 and 5 are locked; once three homes exist, every unset slot is
                // locked.
                boolean isLocked = !isSet && (homeNum > realLimit || limitReached);

                // A set home always shows as set, even when its number is above a lowered limit.
                if (isSet) {
                    inv.setItem(hSlot, plugin.getGuiButtonTemplate().createButton("homes", "icons.set-icon", player, "%number%", String.valueOf(homeNum)));
                    inv.setItem(aSlot, plugin.getGuiButtonTemplate().createButton("homes", "icons.set-action", player, "%number%", String.valueOf(homeNum)));
                } else if (isLocked) {
                    inv.setItem(hSlot, plugin.getGuiButtonTemplate().createButton("homes", "icons.locked-icon", player, "%number%", String.valueOf(homeNum)));
                    inv.setItem(aSlot, plugin.getGuiButtonTemplate().createButton("homes", "icons.locked-action", player, "%number%", String.valueOf(homeNum)));
                } else {
                    inv.setItem(hSlot, plugin.getGuiButtonTemplate().createButton("homes", "icons.empty-icon", player, "%number%", String.valueOf(homeNum)));
                    inv.setItem(aSlot, plugin.getGuiButtonTemplate().createButton("homes", "icons.empty-action", player, "%number%", String.valueOf(homeNum)));
                }
            }
            return inv;
        }

        /**
         * Fixed slot patterns per layout, centred in their rows. Only 5, 7, 10 and 14 produce
         * slots, and any other value yields an empty list.
         */
        private List<Integer> getHomeSlots(int tier) {
            List<Integer> slots = new ArrayList<>();
            switch (tier) {
                case 5:
                    Collections.addAll(slots, 11, 12, 13, 14, 15);
                    break;
                case 7:
                    Collections.addAll(slots, 10, 11, 12, 13, 14, 15, 16);
                    break;
                case 10:
                    Collections.addAll(slots, 11, 12, 13, 14, 15, 29, 30, 31, 32, 33);
                    break;
                case 14:
                    Collections.addAll(slots, 10, 11, 12, 13, 14, 15, 16, 28, 29, 30, 31, 32, 33, 34);
                    break;
            }
            return slots;
        }

        /**
         * Maps the clicked slot to a home number through its position in homeSlots or actionSlots
         * and acts on "Home N".
         */
        @Override
        public void onClick(Player clicker, int slot, ItemStack item, ClickType click) {
            // Empty slots and items without meta, such as filler, are ignored.
            if (item == null || !item.hasItemMeta()) return;

            int homeIndex = -1;
            boolean isActionSlot = false;

            if (homeSlots.contains(slot)) {
                homeIndex = homeSlots.indexOf(slot);
            } else if (actionSlots.contains(slot)) {
                homeIndex = actionSlots.indexOf(slot);
                isActionSlot = true;
            }

            if (homeIndex != -1) {
                int homeNum = homeIndex + 1;
                String homeName = "Home " + homeNum;

                // Count and home are read at click time, not when the menu was built, so the limit
                // check uses current data.
                int currentCount = homeManager.getHomes(clicker).size();
                Optional<HomeData> homeOpt = homeManager.getHome(homeManager.getPlayerIdentifier(clicker), homeName);

                // Same locking rule as rendering: creating is refused when the slot number or the
                // current count exceeds the limit.
                if (homeOpt.isEmpty() && (currentCount >= realLimit || homeNum > realLimit)) {
                    MessageUtil.sendMessage(clicker, "create.limit-reached", "homes.", "%limit%", String.valueOf(realLimit));
                    SoundUtil.playSound(clicker, "error");
                    return;
                }

                // For a set home, the action button opens delete confirmation and the icon starts
                // a teleport; an unset slot saves a new home at the player's current position.
                if (homeOpt.isPresent()) {
                    if (isActionSlot) {
                        new DeleteConfirmGUI(clicker, homeName, homeNum).open();
                    } else {
                        clicker.closeInventory();
                        homeManager.initiateTeleport(clicker, homeOpt.get().getLocation(), homeName);
                    }
                } else {
                    homeManager.createHome(clicker, homeName);
                    // Reopening builds a fresh menu so the new home shows as set and the limit
                    // locks update.
                    new MainHomeGUI(clicker).open(); 
                }
            }
        }

        public void open() { player.openInventory(getInventory()); }
    }

    /**
     * GUI de confirmação de deleção de home.
     */
    private class DeleteConfirmGUI extends GUIHolder {
        private final Player player;
        private final String homeName;
        private final int homeNum;
        private final FileConfiguration guiConfig;
        /**
         * Two-step delete: the first click on confirm sets this and rebuilds with the
         * confirm-again button, and only that button deletes.
         */
        private boolean clickedOnce = false;

        public DeleteConfirmGUI(Player player, String homeName, int homeNum) {
            this.player = player;
            this.homeName = homeName;
            this.homeNum = homeNum;
            this.guiConfig = plugin.getConfigManager().getGuiHomesConfig();
        }

        /**
         * Button slots come from config, defaulting to 11, 13 and 15 in a three-row inventory.
         */
        @Override
        public Inventory getInventory() {
            String title = MessageUtil.color(guiConfig.getString("confirm-delete.title", "&8Confirm Delete"));
            Inventory inv = Bukkit.createInventory(this, 27, title);

            inv.setItem(guiConfig.getInt("confirm-delete.cancel.slot", 11), plugin.getGuiButtonTemplate().createButton("homes", "confirm-delete.cancel", player));
            inv.setItem(guiConfig.getInt("confirm-delete.icon.slot", 13), plugin.getGuiButtonTemplate().createButton("homes", "confirm-delete.icon", player, "%number%", String.valueOf(homeNum)));
            
            int confirmSlot = guiConfig.getInt("confirm-delete.confirm.slot", 15);
            if (clickedOnce) {
                inv.setItem(confirmSlot, plugin.getGuiButtonTemplate().createButton("homes", "confirm-delete.confirm-again", player));
            } else {
                inv.setItem(confirmSlot, plugin.getGuiButtonTemplate().createButton("homes", "confirm-delete.confirm", player));
            }

            return inv;
        }

        /**
         * Buttons are recognized by display name with colors stripped, compared with the
         * configured names after the same coloring and stripping.
         */
        @Override
        public void onClick(Player player, int slot, ItemStack item, ClickType click) {
            if (item == null || !item.hasItemMeta()) return;
            String displayName = ChatColor.stripColor(item.getItemMeta().getDisplayName());
            
            String confirmName = ChatColor.stripColor(MessageUtil.color(guiConfig.getString("confirm-delete.confirm.name")));
            String confirmAgainName = ChatColor.stripColor(MessageUtil.color(guiConfig.getString("confirm-delete.confirm-again.name")));
            String cancelName = ChatColor.stripColor(MessageUtil.color(guiConfig.getString("confirm-delete.cancel.name")));

            if (displayName.equals(confirmName)) {
                clickedOnce = true;
                SoundUtil.playSound(player, "gui_click");
                // Reopens an inventory built from this same holder, so clickedOnce stays true and
                // the confirm button becomes confirm-again.
                player.openInventory(getInventory());
            } else if (displayName.equals(confirmAgainName)) {
                // The player overload both deletes and messages the player, then the main menu is
                // rebuilt to show the freed slot.
                homeManager.deleteHome(player, homeName);
                new MainHomeGUI(player).open();
            } else if (displayName.equals(cancelName)) {
                new MainHomeGUI(player).open();
            }
        }
        
        public void open() { player.openInventory(getInventory()); }
    }
    
    /**
     * GUI para admins verem a lista de todos os jogadores.
     */
    private class AllPlayersGUI extends ListGUI {
        /**
         * The back action passed to ListGUI just closes the inventory, since this list is the top
         * admin level.
         */
        public AllPlayersGUI(Player player, List<String> identifiers, int page) {
            super(Homes.this.plugin, player, getFormattedTitle(Homes.this.plugin, page, identifiers.size()), identifiers, page, p -> p.closeInventory());
        }

        /**
         * Static because it runs inside the super call, before the instance exists. Pages are
         * zero-based internally, so page 0 shows as 1, and max page is ceil(totalItems /
         * ITEMS_PER_PAGE), at least 1, so an empty list reads 1/1.
         */
        private static String getFormattedTitle(main plugin, int page, int totalItems) {
            String titleRaw = plugin.getConfigManager().getGuiHomesConfig().getString("admin-players-list.title", "&8Player Homes &8(%page%/%maxpage%)");
            String title = titleRaw.replace("%page%", String.valueOf(page + 1))
                                    .replace("%maxpage%", String.valueOf(Math.max(1, (int) Math.ceil((double) totalItems / ITEMS_PER_PAGE))));
            return MessageUtil.color(title);
        }

        @Override
        protected ItemStack getItemStack(Object item) {
            // Identifiers are UUID strings or plain names. A string that fails UUID parsing throws
            // IllegalArgumentException and is looked up by name instead.
            String identifier = (String) item;
            OfflinePlayer target;
            try {
                target = Bukkit.getOfflinePlayer(UUID.fromString(identifier));
            } catch (IllegalArgumentException e) {
                target = Bukkit.getOfflinePlayer(identifier); // Não é UUID: tenta pelo nome
            }
            // Falls back to the raw identifier when the server knows no name for the player.
            String playerName = target.getName() != null ? target.getName() : identifier;

            return plugin.getGuiButtonTemplate().createButton("homes", "admin-players-list.player-item", player, target, "%player%", playerName);
        }

        @Override
        public Inventory getInventory() {
            Inventory inv = super.getInventory();
            FileConfiguration config = plugin.getConfigManager().getGuiHomesConfig();
            // The search button is added only when its config section exists, by default at slot
            // 51.
            if (config.isConfigurationSection("admin-search-button")) {
                int slot = config.getInt("admin-search-button.slot", 51);
                ItemStack searchItem = plugin.getGuiButtonTemplate().createButton("homes", "admin-search-button", player);
                inv.setItem(slot, searchItem);
            }
            return inv;
        }

        /**
         * The search button is matched by name before ListGUI handling. Pressing it closes the
         * menu and puts the admin into search mode, so onPlayerChat reads their next message.
         */
        @Override
        public void onClick(Player player, int slot, ItemStack item, ClickType click) {
            if (item != null && item.hasItemMeta()) {
                FileConfiguration config = plugin.getConfigManager().getGuiHomesConfig();
                String searchName = ChatColor.stripColor(MessageUtil.color(config.getString("admin-search-button.name", "Search Player")));
                if (ChatColor.stripColor(item.getItemMeta().getDisplayName()).equals(searchName)) {
                    player.closeInventory();
                    String msg = config.getString("admin-search.prompt", "&eType player name in chat.");
                    player.sendMessage(MessageUtil.color(MessageUtil.getPrefix() + msg));
                    adminsInSearch.add(player.getUniqueId());
                    return;
                }
            }
            // Every other click, such as list entries or paging, goes to ListGUI.
            super.onClick(player, slot, item, click);
        }

        @Override
        protected void onItemClick(Player player, Object item, ClickType clickType) {
            // Resolves the name the same way as getItemStack, but loads homes by the raw
            // identifier because that is the map key.
            String identifier = (String) item;
            OfflinePlayer target;
            try {
                target = Bukkit.getOfflinePlayer(UUID.fromString(identifier));
            } catch (IllegalArgumentException e) {
                target = Bukkit.getOfflinePlayer(identifier); // Não é UUID: tenta pelo nome
            }
            String targetName = target.getName() != null ? target.getName() : identifier;

            List<HomeData> homes = homeManager.getHomes(identifier);
            new AdminHomesListGUI(player, identifier, targetName, homes, 0).open();
        }

        public void open() { player.openInventory(getInventory()); }
    }

    /**
     * GUI para admins verem as homes de um jogador específico.
     */
    private class AdminHomesListGUI extends ListGUI {
        private final String targetIdentifier;
        private final FileConfiguration guiConfig;

        public AdminHomesListGUI(Player player, String targetIdentifier, String targetName, List<HomeData> homes, int page) {
            // The back action rebuilds the player list from current identifiers, starting again at
            // page 0.
            super(Homes.this.plugin, player, getFormattedTitle(Homes.this.plugin, targetName, page, homes.size()), homes, page, p -> {
                 List<String> playerIdentifiers = new ArrayList<>(homeManager.getAllPlayerIdentifiers());
                 new AllPlayersGUI(p, playerIdentifiers, 0).open();
            });
            this.targetIdentifier = targetIdentifier;
            this.guiConfig = plugin.getConfigManager().getGuiHomesConfig();
        }
        
        /**
         * Same page arithmetic as the player list title, with the target name filled in as well.
         */
        private static String getFormattedTitle(main plugin, String playerName, int page, int totalItems) {
            String titleRaw = plugin.getConfigManager().getGuiHomesConfig().getString("admin-homes-list.title", "&8Homes of %player% &8(%page%/%maxpage%)");
            String title = titleRaw.replace("%player%", playerName)
                                    .replace("%page%", String.valueOf(page + 1))
                                    .replace("%maxpage%", String.valueOf(Math.max(1, (int) Math.ceil((double) totalItems / ITEMS_PER_PAGE))));
            return MessageUtil.color(title);
        }

        @Override
        protected ItemStack getItemStack(Object item) {
            HomeData home = (HomeData) item;
            // Coordinates are shown to one decimal place, so 100.456 appears as 100.5.
            return plugin.getGuiButtonTemplate().createButton("homes", "admin-homes-list.home-item", player, 
                    "%name%", home.getName(),
                    "%world%", home.getLocation().getWorld().getName(),
                    "%x%", String.format("%.1f", home.getLocation().getX()),
                    "%y%", String.format("%.1f", home.getLocation().getY()),
                    "%z%", String.format("%.1f", home.getLocation().getZ()),
                    "%date%", home.getFormattedCreationDate()
            );
        }
        
        /**
         * Actions are configurable: left click teleports and shift-right click deletes only while
         * their config values are "teleport" and "delete"; any other value disables that action.
         */
        @Override
        protected void onItemClick(Player player, Object item, ClickType clickType) {
            HomeData home = (HomeData) item;
            String leftClickAction = guiConfig.getString("admin-homes-list.home-item.left-click-action", "teleport");
            String shiftRightClickAction = guiConfig.getString("admin-homes-list.home-item.shift-right-click-action", "delete");

            if (clickType.isLeftClick() && leftClickAction.equalsIgnoreCase("teleport")) {
                 player.closeInventory();
                 // The admin goes through the normal countdown, so the same movement cancellation
                 // and single-teleport rule apply.
                 homeManager.initiateTeleport(player, home.getLocation(), home.getName());
            } else if (clickType.isShiftClick() && clickType.isRightClick() && shiftRightClickAction.equalsIgnoreCase("delete")) {
                // The identifier overload deletes silently, so the admin's success message is sent
                // here.
                homeManager.deleteHome(targetIdentifier, home.getName());
                OfflinePlayer target;
                try {
                    target = Bukkit.getOfflinePlayer(UUID.fromString(targetIdentifier));
                } catch (IllegalArgumentException e) {
                    target = Bukkit.getOfflinePlayer(targetIdentifier);
                }
                String targetName = target.getName() != null ? target.getName() : targetIdentifier;
                MessageUtil.sendMessage(player, "delete.success-other", "homes.", "%name%", home.getName(), "%player%", targetName);
                List<HomeData> updatedHomes = homeManager.getHomes(targetIdentifier);
                // Rebuilt from fresh data at the current page so the deleted entry disappears
                // without jumping back to the first page.
                new AdminHomesListGUI(player, targetIdentifier, targetName, updatedHomes, this.page).open();
            }
        }
        
        public void open() { player.openInventory(getInventory()); }
    }

    /**
     * Gerencia a lógica de homes (criar, deletar, teleportar, etc.).
     */
    public class HomeManager {
        private final Homes homesFeature;
        /**
         * Identifier to that owner's homes. Lists are mutable and shared with callers of getHomes,
         * and an identifier whose last home is deleted keeps an empty list until loadHomes runs
         * again.
         */
        private final Map<String, List<HomeData>> playerHomes = new HashMap<>();

        public HomeManager(Homes homesFeature) {
            this.homesFeature = homesFeature;
        }
        
        /**
         * Players who create homes in game are keyed by UUID string. Other keys, such as plain
         * names, come only from loaded data or addHomeExternal.
         */
        public String getPlayerIdentifier(Player player) {
            return player.getUniqueId().toString();
        }

        public Set<String> getAllPlayerIdentifiers() {
            // Returns the map's live key set, so callers that keep or page through it copy it
            // first, as onCommand does.
            return playerHomes.keySet();
        }

        /**
         * Scans the signatures config for the first top-level key whose value equals the name
         * ignoring case, and returns that key. Failing that, it accepts a homes key equal to the
         * lowercased name, which matches only identifiers stored in lower case.
         */
        public Optional<String> findPlayerIdentifierByName(String name) {
            String lowerName = name.toLowerCase();
            ConfigurationSection signatures = plugin.getConfigManager().getSignaturesConfig();
            for (String uuidStr : signatures.getKeys(false)) {
                if (signatures.getString(uuidStr, "").equalsIgnoreCase(lowerName)) {
                    return Optional.of(uuidStr);
                }
            }
            if (playerHomes.containsKey(lowerName)) {
                return Optional.of(lowerName);
            }
            return Optional.empty();
        }


        /**
         * Adds in memory only, with the current time as creation time. Nothing is saved and
         * duplicate names are not checked.
         */
        public void addHomeExternal(String identifier, String homeName, Location loc) {
            playerHomes.computeIfAbsent(identifier, k -> new ArrayList<>())
                    .add(new HomeData(homeName, identifier, loc, System.currentTimeMillis()));
        }

        /**
         * Stores the player's current location and rewrites the whole homes file. It does not
         * check duplicates or limits itself, which MainHomeGUI does before calling.
         */
        public void createHome(Player player, String name) {
            String identifier = getPlayerIdentifier(player);
            HomeData newHome = new HomeData(name, identifier, player.getLocation(), System.currentTimeMillis());
            playerHomes.computeIfAbsent(identifier, k -> new ArrayList<>()).add(newHome);
            
            MessageUtil.sendMessage(player, "create.success", "homes.", "%name%", name);
            SoundUtil.playSound(player, "success");
            saveHomes();
        }

        /**
         * When no home matches, the player gets the teleport.not-found message; otherwise the home
         * is removed, confirmed and saved.
         */
        public void deleteHome(Player player, String name) {
            String identifier = getPlayerIdentifier(player);
            getHome(identifier, name).ifPresentOrElse(home -> {
                // get cannot return null here, because getHome only found a home if a list exists
                // for this identifier.
                playerHomes.get(identifier).remove(home);
                MessageUtil.sendMessage(player, "delete.success", "homes.", "%name%", name);
                SoundUtil.playSound(player, "success");
                saveHomes();
            }, () -> MessageUtil.sendMessage(player, "teleport.not-found", "homes.", "%name%", name));
        }

        /**
         * Silent variant for admin use: it does nothing when the home is missing and sends no
         * message.
         */
        public void deleteHome(String identifier, String homeName) {
            getHome(identifier, homeName).ifPresent(home -> {
                playerHomes.get(identifier).remove(home);
                saveHomes();
            });
        }

        public void teleportToHome(Player player, String homeName) {
            String identifier = getPlayerIdentifier(player);
            Optional<HomeData> homeOpt = getHome(identifier, homeName);
            if (homeOpt.isPresent()) {
                initiateTeleport(player, homeOpt.get().getLocation(), homeName);
            } else {
                MessageUtil.sendMessage(player, "teleport.not-found", "homes.", "%name%", homeName);
            }
        }

        /**
         * Delegates by UUID string, so a player's homes stored under a name key are not found
         * through this overload.
         */
        public List<HomeData> getHomes(Player player) {
            return getHomes(getPlayerIdentifier(player));
        }

        public List<HomeData> getHomes(String identifier) {
            // Returns the stored list itself or an immutable empty list, so callers must treat the
            // result as read-only.
            return playerHomes.getOrDefault(identifier, Collections.emptyList());
        }
        
        /**
         * Name match is case-insensitive, and with duplicate names the earliest added entry wins.
         */
        public Optional<HomeData> getHome(String identifier, String name) {
            return getHomes(identifier).stream().filter(home -> home.getName().equalsIgnoreCase(name)).findFirst();
        }

        /**
         * The wildcard permission gives 14. Otherwise numbered permissions are checked from 14
         * down, so a player with both .3 and .5 gets 5; with none, homes.default-limit applies,
         * default 2.
         */
        public int getHomeLimit(Player player) {
            if (player.hasPermission("drteleport.homes.create.*")) return 14;
            for (int i = 14; i >= 1; i--) {
                if (player.hasPermission("drteleport.homes.create." + i)) return i;
            }
            return plugin.getConfig().getInt("homes.default-limit", 2);
        }

        /**
         * Only one countdown per player may run; a second request during a countdown is dropped
         * without a message.
         */
        public void initiateTeleport(Player player, Location location, String homeName) {
            if (activeTeleports.containsKey(player.getUniqueId())) return;
            int delay = plugin.getConfig().getInt("homes.teleport-delay", 5);
            // A delay of zero or less, or the bypass permission, teleports at once through the
            // else branch.
            if (delay > 0 && !player.hasPermission("drteleport.homes.bypasscooldown")) {
                // The start location must be stored before the task is registered, because
                // onPlayerMove reads it as soon as activeTeleports has the key.
                teleportStartLocations.put(player.getUniqueId(), player.getLocation());
                // Runs every 20 ticks starting now. With delay 5 the action bar shows 5, 4, 3, 2
                // and 1 on ticks 0 to 80, and the run at tick 100 sees 0 and teleports, about five
                // seconds in total.
                BukkitTask task = new BukkitRunnable() {
                    private int timeLeft = delay;

                    @Override
                    public void run() {
                        if (timeLeft <= 0) {
                            player.teleport(location);
                            MessageUtil.sendMessage(player, "teleport.success", "homes.", "%name%", homeName);
                            player.spigot().sendMessage(net.md_5.bungee.api.ChatMessageType.ACTION_BAR, new net.md_5.bungee.api.chat.TextComponent(""));
                            player.playSound(location, org.bukkit.Sound.ENTITY_ENDERMAN_TELEPORT, 1, 1);
                            // Both maps are cleared before cancel, so a new teleport can start
                            // right after arrival.
                            activeTeleports.remove(player.getUniqueId());
                            teleportStartLocations.remove(player.getUniqueId());
                            cancel();
                        } else {
                            String timerMessage = MessageUtil.getMessage("teleport.timer", "homes.", "%time%", String.valueOf(timeLeft));
                            player.spigot().sendMessage(net.md_5.bungee.api.ChatMessageType.ACTION_BAR, net.md_5.bungee.api.chat.TextComponent.fromLegacyText(timerMessage));
                            player.playSound(player.getLocation(), org.bukkit.Sound.BLOCK_NOTE_BLOCK_HAT, 1, 1);
                            timeLeft--;
                        }
                    }
                }.runTaskTimer(plugin, 0L, 20L);
                activeTeleports.put(player.getUniqueId(), task);
            } else {
                player.teleport(location);
                MessageUtil.sendMessage(player, "teleport.success", "homes.", "%name%", homeName);
                player.playSound(location, org.bukkit.Sound.ENTITY_ENDERMAN_TELEPORT, 1, 1);
            }
        }

        /**
         * Replaces all in-memory homes with the contents of the homes config's "homes" section,
         * read as identifier, then home name, then location and creationTimestamp.
         */
        public void loadHomes() {
            playerHomes.clear();
            ConfigurationSection homesDataSection = homesFeature.plugin.getConfigManager().getHomesConfig().getConfigurationSection("homes");
            if (homesDataSection == null) return;
            for (String identifier : homesDataSection.getKeys(false)) {
                ConfigurationSection playerHomesSection = homesDataSection.getConfigurationSection(identifier);
                if (playerHomesSection == null) continue;
                for (String homeName : playerHomesSection.getKeys(false)) {
                    String locationString = playerHomesSection.getString(homeName + ".location");
                    // A missing timestamp reads as 0, which the formatted date then shows as the
                    // epoch.
                    long timestamp = playerHomesSection.getLong(homeName + ".creationTimestamp");
                    Location loc = LocationUtil.deserialize(locationString);
                    // Entries whose location string does not deserialize are skipped, and the next
                    // saveHomes drops them from the file.
                    if (loc != null) {
                        playerHomes.computeIfAbsent(identifier, k -> new ArrayList<>())
                                   .add(new HomeData(homeName, identifier, loc, timestamp));
                    }
                }
            }
        }

        /**
         * Clears the whole "homes" section before writing, so deleted homes and empty lists vanish
         * from the file, then saves it to disk.
         */
        public void saveHomes() {
            FileConfiguration homesConfig = homesFeature.plugin.getConfigManager().getHomesConfig();
            homesConfig.set("homes", null);
            for (Map.Entry<String, List<HomeData>> entry : playerHomes.entrySet()) {
                String identifier = entry.getKey();
                for (HomeData home : entry.getValue()) {
                    String path = "homes." + identifier + "." + home.getName() + ".";
                    homesConfig.set(path + "location", LocationUtil.serialize(home.getLocation()));
                    homesConfig.set(path + "creationTimestamp", home.getCreationTimestamp());
                }
            }
            homesFeature.plugin.getConfigManager().saveHomesConfig();
        }
    }

    /**
     * Classe de dados para representar uma home.
     */
    public static class HomeData {
        /**
         * Immutable once built: changing a home means removing this object and adding a new one.
         */
        private final String name;
        private final String ownerIdentifier;
        private final Location location;
        private final long creationTimestamp;

        public HomeData(String name, String ownerIdentifier, Location location, long creationTimestamp) {
            this.name = name;
            this.ownerIdentifier = ownerIdentifier;
            this.location = location;
            this.creationTimestamp = creationTimestamp;
        }

        public String getName() { return name; }
        public Location getLocation() { return location; }
        public long getCreationTimestamp() { return creationTimestamp; }
        /**
         * Formats the creation time as year-month-day hour:minute in the server's default time
         * zone, building a new formatter on each call.
         */
        public String getFormattedCreationDate() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(creationTimestamp));
        }
    }
}
