package dev.selratec.manager.utils.assets;

import dev.selratec.manager.main;
import dev.selratec.manager.utils.MessageUtil;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * An abstract class for creating paginated list-based GUIs.
 * Handles pagination, item click, and navigation.
 */
public abstract class ListGUI extends GUIHolder {

    protected final main plugin;
    protected final Player player;
    protected final String title;
    protected int page;
    protected final List<?> items;
    private final Consumer<Player> onBack;

    /**
     * 4 inner rows × 7 inner columns = 28 items per page.
     */
    public static final int ITEMS_PER_PAGE = 28;

    public ListGUI(main plugin, Player player, String title, List<?> items, int page, Consumer<Player> onBack) {
        this.plugin = plugin;
        this.player = player;
        this.title = title;
        this.items = items;
        this.page = page;
        this.onBack = onBack;
    }

    @Override
    public Inventory getInventory() {
        // 54 slots = 6 rows of 9; the holder is this object so clicks can be routed back to
        // onClick.
        Inventory inv = Bukkit.createInventory(this, 54, title);

        // Fill border with glass panes
        ItemStack glass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta glassMeta = glass.getItemMeta();
        if (glassMeta != null) {
            glassMeta.setDisplayName(" ");
            glass.setItemMeta(glassMeta);
        }
        for (int i = 0; i < 54; i++) {
            // Border is the top row (0–8), bottom row (45–53) and columns 0 and 8.
            if (i < 9 || i > 44 || i % 9 == 0 || i % 9 == 8) {
                inv.setItem(i, glass);
            }
        }

        // Add items for the current page
        int start = page * ITEMS_PER_PAGE;
        for (int i = 0; i < ITEMS_PER_PAGE; i++) {
            int index = start + i;
            if (index >= items.size()) break;

            // Calculate the inventory slot for the item
            int row = i / 7;
            int col = i % 7;
            // Item 8 on a page gives row 1, col 1, so slot 2*9+2 = 20.
            int slot = (row + 1) * 9 + (col + 1); // (row + 1) to skip first row
            inv.setItem(slot, getItemStack(items.get(index)));
        }

        // Add navigation buttons
        if (page > 0) {
            // Navigation sits in the bottom border row, replacing the glass in slots 48–50.
            inv.setItem(48, createNavButton("&x&9&3&9&1&9&1Previous Page", "PREVIOUS_PAGE"));
        }
        // Shown only if items remain past this page: with exactly 28 items, page 0 has no Next
        // button.
        if ((page + 1) * ITEMS_PER_PAGE < items.size()) {
            inv.setItem(50, createNavButton("&x&9&3&9&1&9&1Next Page", "NEXT_PAGE"));
        }
        if (onBack != null) {
            inv.setItem(49, createNavButton("&x&F&B&5&8&5&8Go Back", "BACK"));
        }

        return inv;
    }

    /**
     * Converts a list item to an ItemStack for display.
     *
     * @param item The item from the list.
     * @return The ItemStack to display in the GUI.
     */
    protected abstract ItemStack getItemStack(Object item);

    /**
     * Handles a click on an item in the list.
     *
     * @param player    The player who clicked.
     * @param item      The list item that was clicked.
     * @param clickType The type of click.
     */
    protected abstract void onItemClick(Player player, Object item, ClickType clickType);

    @Override
    public void onClick(Player player, int slot, ItemStack item, ClickType clickType) {
        // Clicks are resolved by display name; border panes named " " fall through and are
        // rejected by the slot range below.
        if (item == null || !item.hasItemMeta() || item.getItemMeta().getDisplayName() == null) return;

        String name = ChatColor.stripColor(item.getItemMeta().getDisplayName());

        // Navigation buttons are matched by their slot in the bottom row and their stripped name,
        // so a list item whose name contains "Next Page", "Previous Page" or "Back" stays an item.
        if (slot == 50 && name.contains("Next Page")) {
            page++;
            // A fresh inventory is built for the new page value.
            player.openInventory(getInventory());
        } else if (slot == 48 && name.contains("Previous Page")) {
            page--;
            player.openInventory(getInventory());
        } else if (slot == 49 && name.contains("Back")) {
            if (onBack != null) {
                onBack.accept(player);
            } else {
                player.closeInventory();
            }
        } else {
            // Check if the clicked item is part of the list
            if (slot > 8 && slot < 45 && slot % 9 != 0 && slot % 9 != 8) {
                int row = slot / 9 - 1;
                int col = slot % 9 - 1;
                // Inverse of the slot formula: slot 20 gives row 1, col 1, index page*28 + 8.
                int index = page * ITEMS_PER_PAGE + row * 7 + col;
                if (index < items.size()) {
                    onItemClick(player, items.get(index), clickType);
                }
            }
        }
    }

    private ItemStack createNavButton(String name, String headKey) {
        // The head key picks the icon; its name is replaced and its lore cleared.
        ItemStack item = plugin.getHeadManager().getHead(headKey);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(MessageUtil.color(name));
            meta.setLore(Collections.emptyList());
            item.setItemMeta(meta);
        }
        return item;
    }
}
