// Stand-in for the Bukkit API (InventoryClickEvent): only what the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final HumanEntity who;
    private final int rawSlot;
    private final ItemStack current;
    private final ClickType click;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, HumanEntity who, int rawSlot, ItemStack current, ClickType click) {
        this.view = view;
        this.who = who;
        this.rawSlot = rawSlot;
        this.current = current;
        this.click = click;
    }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override
    public boolean isCancelled() { return cancelled; }

    public InventoryView getView() { return view; }

    public HumanEntity getWhoClicked() { return who; }

    public int getRawSlot() { return rawSlot; }

    /**
     * Returns the item fixed at construction, while Bukkit reads it from the view's slot.
     */
    public ItemStack getCurrentItem() { return current; }

    public ClickType getClick() { return click; }
}
