// Stand-in for the Bukkit API (InventoryHolder): only what the plug-in calls.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
