// Stand-in host: a player driven by console lines; what the game would show him is printed.
package host;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachmentInfo;

public final class HostPlayer implements Player {
    private final HostServer server;
    private final String name;
    private final UUID id;
    /** Explicit grants from "perm" lines, by lower-cased node. */
    private final Map<String, Boolean> grants = new LinkedHashMap<>();
    private final Inventory crafting = new Inventory(this, 5, "Crafting");
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) { HostPlayer.this.sendMessage(BaseComponent.toLegacyText(components)); }

        @Override
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            if (type == ChatMessageType.ACTION_BAR) {
                server.print("[" + name + " actionbar]", BaseComponent.toLegacyText(components));
            } else {
                sendMessage(components);
            }
        }
    };
    private Location location;
    private boolean online;
    private boolean op;
    /** The open GUI, or null. */
    private InventoryView openView;

    HostPlayer(HostServer server, String name, Location spawn) {
        this.server = server;
        this.name = name;
        this.id = offlineId(name);
        this.location = spawn.clone();
    }

    static UUID offlineId(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    void setOnline(boolean online, boolean op) {
        this.online = online;
        this.op = op;
        openView = null;
    }

    void grant(String node, boolean value) { grants.put(node.toLowerCase(Locale.ROOT), value); }

    void moveTo(Location target) { location = target.clone(); }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return id; }

    @Override
    public boolean isOnline() { return online; }

    @Override
    public boolean isOp() { return op; }

    /**
     * Always 0 in this stub, whereas Bukkit reports the player's measured latency in milliseconds.
     */
    @Override
    public int getPing() { return 0; }

    @Override
    public Location getLocation() { return location.clone(); }

    @Override
    public World getWorld() { return location.getWorld(); }

    @Override
    public void sendMessage(String message) {
        if (message != null) server.print("[" + name + "]", message);
    }

    /** An explicit grant wins; else a default declared in a plugin.yml; else whether the player is op. */
    @Override
    public boolean hasPermission(String permission) {
        String node = permission.toLowerCase(Locale.ROOT);
        Boolean value = grants.get(node);
        if (value == null) value = server.plugins().permissionDefault(node, op);
        return value != null ? value : op;
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Map<String, Boolean> effective = new LinkedHashMap<>();
        for (String node : server.plugins().declaredPermissions()) {
            if (Boolean.TRUE.equals(server.plugins().permissionDefault(node, op))) effective.put(node, true);
        }
        effective.putAll(grants);
        Set<PermissionAttachmentInfo> result = new LinkedHashSet<>();
        effective.forEach((node, value) -> result.add(new PermissionAttachmentInfo(node, value)));
        return result;
    }

    /** Fires PlayerTeleportEvent (cause PLUGIN); unless it is cancelled, moves the player and prints the teleport line. */
    @Override
    public boolean teleport(Location target) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), target.clone(), PlayerTeleportEvent.TeleportCause.PLUGIN);
        server.plugins().callEvent(event);
        if (event.isCancelled()) return false;
        moveTo(event.getTo());
        server.print("[" + name + " teleport]", HostServer.describe(location));
        return true;
    }

    /**
     * The location argument is ignored and only the sound, volume and pitch are printed, whereas
     * Bukkit plays the sound at that location.
     */
    @Override
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        server.print("[" + name + " sound]", sound.name() + " " + volume + " " + pitch);
    }

    /**
     * Empty in this stub, whereas Bukkit resends the player's command list to the client.
     */
    @Override
    public void updateCommands() {}

    @Override
    public Spigot spigot() { return spigot; }

    /** Prints the title and one line per slot whose item has a (non-blank) display name. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        openView = new InventoryView(inventory);
        server.print("[" + name + " opens]", openView.getTitle());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            ItemMeta meta = item == null ? null : item.getItemMeta();
            String itemName = meta == null ? null : ChatColor.stripColor(meta.getDisplayName());
            if (itemName == null || itemName.isBlank()) continue;
            StringBuilder line = new StringBuilder("  " + slot + " " + item.getType() + " \"" + itemName + "\"");
            List<String> lore = meta.getLore();
            if (lore != null) {
                lore.stream().map(ChatColor::stripColor).filter(text -> !text.isBlank()).forEach(text -> line.append(" | ").append(text));
            }
            server.println(line.toString());
        }
        return openView;
    }

    @Override
    public InventoryView getOpenInventory() { return openView != null ? openView : new InventoryView(crafting); }

    @Override
    public void closeInventory() {
        if (openView == null) return;
        openView = null;
        server.print("[" + name + " closes]", "");
    }

    @Override
    public Inventory getInventory() { return crafting; }

    @Override
    public boolean equals(Object o) { return o instanceof Player other && id.equals(other.getUniqueId()); }

    @Override
    public int hashCode() { return id.hashCode(); }

    @Override
    public String toString() { return "HostPlayer{" + name + "}"; }
}
