// Stand-in for the Bukkit API (PlayerProfile): only what the plug-in calls.
package org.bukkit.profile;

import java.util.UUID;

public class PlayerProfile {
    private final UUID id;
    private PlayerTextures textures = new PlayerTextures();

    public PlayerProfile(UUID id) { this.id = id; }

    /** A copy; changes take effect through setTextures. */
    public PlayerTextures getTextures() { return textures.copy(); }

    public void setTextures(PlayerTextures newTextures) { textures = newTextures == null ? new PlayerTextures() : newTextures.copy(); }
}
