// Stand-in for the Bukkit API (Inventory): only what the plug-in calls.
package org.bukkit.inventory;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() { return holder; }

    public int getSize() { return items.length; }

    public ItemStack getItem(int slot) { return items[slot]; }

    /** Stores a copy; null empties the slot. */
    public void setItem(int slot, ItemStack item) { items[slot] = item == null ? null : item.clone(); }

    String getTitle() { return title; }
}
