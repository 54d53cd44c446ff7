// Stand-in for the Bukkit API (HumanEntity): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;

public interface HumanEntity extends CommandSender, InventoryHolder {
    InventoryView openInventory(Inventory inventory);
    /** Never null: without an open GUI it is the view of the player's own crafting grid. */
    InventoryView getOpenInventory();
    void closeInventory();
}
