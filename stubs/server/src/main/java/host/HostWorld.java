// Stand-in host: a flat, infinite world (bedrock at y 0, stone up to 63, grass at 64, air above) plus setblock changes.
package host;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;

public final class HostWorld implements World {
    private record Pos(int x, int y, int z) {}

    private final HostServer server;
    private final String name;
    private final WorldBorder border;
    private final Map<Pos, Material> changed = new HashMap<>();
    /** Particle name to count, spawned since the last flush. */
    private final Map<String, Integer> particles = new TreeMap<>();

    HostWorld(HostServer server, String name, double borderSize) {
        this.server = server;
        this.name = name;
        this.border = new WorldBorder(this, borderSize);
    }

    @Override
    public String getName() { return name; }

    Material typeAt(int x, int y, int z) {
        Material type = changed.get(new Pos(x, y, z));
        if (type != null) return type;
        if (y < getMinHeight() || y >= getMaxHeight() || y > 64) return Material.AIR;
        return y == 0 ? Material.BEDROCK : y < 64 ? Material.STONE : Material.GRASS_BLOCK;
    }

    void setType(int x, int y, int z, Material type) { changed.put(new Pos(x, y, z), type); }

    @Override
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z, typeAt(x, y, z)); }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) {
            if (typeAt(x, y, z) != Material.AIR) return y;
        }
        return getMinHeight();
    }

    @Override
    public int getMinHeight() { return 0; }

    @Override
    public int getMaxHeight() { return 320; }

    Location getSpawnLocation() { return new Location(this, 0.5, 65, 0.5); }

    @Override
    public WorldBorder getWorldBorder() { return border; }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Every player in this world hears the sound whatever the distance, unlike Bukkit, where
        // only players within range of the location hear it.
        for (HostPlayer player : server.onlinePlayers()) {
            if (player.getWorld() == this) player.playSound(location, sound, volume, pitch);
        }
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        // Only adds count to a per-name tally for flushParticles, ignoring location, offsets and
        // extra, so no player sees anything, unlike Bukkit.
        particles.merge(particle.name(), count, Integer::sum);
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ,
            double extra, T data) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra);
    }

    /** Prints "[particles] WORLD TYPE=count ..." if any were spawned since the last call. */
    void flushParticles() {
        if (particles.isEmpty()) return;
        StringBuilder line = new StringBuilder("[particles] ").append(name);
        particles.forEach((type, count) -> line.append(' ').append(type).append('=').append(count));
        particles.clear();
        server.println(line.toString());
    }

    @Override
    public String toString() { return "HostWorld{" + name + "}"; }
}
