// Stand-in for the Bukkit API (InventoryView): only what the plug-in calls.
package org.bukkit.inventory;

public class InventoryView {
    private final Inventory top;

    public InventoryView(Inventory top) { this.top = top; }

    public Inventory getTopInventory() { return top; }

    public String getTitle() { return top.getTitle(); }
}
