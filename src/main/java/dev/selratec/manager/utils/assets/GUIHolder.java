package dev.selratec.manager.utils.assets;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * An abstract class to be used as an InventoryHolder for custom GUIs.
 * This provides a structured way to handle GUI creation and click events.
 */
public abstract class GUIHolder implements InventoryHolder {

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract Inventory getInventory();

    /**
     * Handles a click event within the GUI.
     *
     * @param player    The player who clicked.
     * @param slot      The raw slot index that was clicked.
     * @param item      The ItemStack in the clicked slot.
     * @param clickType The type of click.
     */
    public abstract void onClick(Player player, int slot, ItemStack item, ClickType clickType);
}
