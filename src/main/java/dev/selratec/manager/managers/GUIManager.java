package dev.selratec.manager.managers;

import dev.selratec.manager.main;
import dev.selratec.manager.utils.assets.GUIHolder;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Hands clicks in the plugin's GUIs to their GUIHolder and keeps every item in place.
 */
public class GUIManager implements Listener {

    /** EventManager hands the plugin in; clicks need nothing from it. */
    public GUIManager(main plugin) {
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof GUIHolder holder)) return;

        // Any click while a GUI is open is cancelled, so no item can be taken or put in.
        event.setCancelled(true);

        // Raw slots below the top inventory's size are in the GUI itself.
        if (event.getWhoClicked() instanceof Player player && event.getRawSlot() >= 0 && event.getRawSlot() < top.getSize()) {
            holder.onClick(player, event.getRawSlot(), event.getCurrentItem(), event.getClick());
        }
    }
}
