/*
 * Draws a spiral of particles that rises around the spot where the player stood at start, and
 * flings them outward when stopped. start schedules one task that runs every tick. While
 * spiralling, the task adds six particles per tick below a cap of 200 and moves each one up and
 * around. stop gives every live particle a scatter velocity, and the same task then drifts and
 * fades them. Once the list is empty it cancels itself and clears active. The particle list, the
 * scattering flag and the center are shared by start, stop and the task.
 */
package dev.selratec.manager.animations;

import dev.selratec.manager.main;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class VortexAnimation extends ParticleAnimation {

    /**
     * Pairs a particle kind with optional extra data. data stays null for kinds that take none,
     * and spawnParticle picks the spawn overload from that.
     */
    public static class VParticleType {
        public Particle particle;
        public Object data;
        public VParticleType(Particle p) { this.particle = p; this.data = null; }
        public VParticleType(Particle p, Object d) { this.particle = p; this.data = d; }
    }

    private final VParticleType[] particleTypes;
    private BukkitRunnable task;

    private final List<VParticle> particles = new ArrayList<>();
    private final Random random = new Random();

    /**
     * Once true, no new particles are added and each tick runs the scatter branch instead of the
     * spiral branch.
     */
    private boolean scattering = false;

    /**
     * Fixed at start, so the effect stays put when the player moves afterwards.
     */
    private Location center;

    public VortexAnimation(main plugin, Player player, VParticleType... particleTypes) {
        super(plugin, player);
        this.particleTypes = particleTypes;
    }

    @Override
    public void start() {
        // A second start while running would otherwise schedule a second task on the same particle
        // list.
        if (active) return;
        active = true;
        scattering = false;
        center = player.getLocation().clone();

        task = new BukkitRunnable() {
            @Override
            public void run() {
                if (!player.isOnline()) {
                    this.cancel();
                    active = false;
                    return;
                }


                // The cap is checked before each batch of six, so the list can exceed 200 by at
                // most five.
                if (!scattering && particles.size() < 200) {
                    for (int i = 0; i < 6; i++) {
                        int strand = random.nextInt(4);
                        // Each new particle lands near one of four strands a quarter turn apart;
                        // for example, strand 2 gives pi plus up to 0.25 radians of jitter either
                        // way.
                        double angle = (strand * Math.PI / 2.0) + (random.nextDouble() - 0.5) * 0.5;
                        particles.add(new VParticle(angle, 0));
                    }
                }

                Iterator<VParticle> iter = particles.iterator();
                while (iter.hasNext()) {
                    VParticle vp = iter.next();

                    if (!scattering) {

                        vp.y += vp.yVelocity;
                        vp.angle += vp.angularVelocity;

                        // Both speeds grow every tick, so particles climb and spin faster as they
                        // rise.
                        vp.yVelocity += 0.0015;
                        vp.angularVelocity += 0.003;

                        // The radius widens with height, which makes a funnel: at y = 2 with zero
                        // offset it is 0.5 + 0.7 = 1.2 blocks.
                        double currentRadius = 0.5 + (vp.y * 0.35) + vp.radiusOffset;
                        double x = currentRadius * Math.cos(vp.angle);
                        double z = currentRadius * Math.sin(vp.angle);

                        // Saved so that stop can begin the scatter from where the particle was
                        // last drawn.
                        vp.lastX = x;
                        vp.lastZ = z;

                        // This runs after the position update but before spawning, so a particle
                        // is never drawn above 2.8 blocks.
                        if (vp.y > 2.8) {
                            iter.remove();
                            continue;
                        }
                        spawnParticle(vp.type, center.clone().add(x, vp.y, z));

                    } else {
                        vp.scatterX += vp.vx;
                        vp.scatterY += vp.vy;
                        vp.scatterZ += vp.vz;

                        // A damping of 0.95 per tick leaves about 13% of the starting velocity
                        // after 40 ticks.
                        vp.vx *= 0.95;
                        vp.vy *= 0.95;
                        vp.vz *= 0.95;

                        vp.scatterTicks++;
                        if (vp.scatterTicks > 40) {
                            iter.remove();
                            continue;
                        }

                        // The draw chance falls linearly over 40 ticks; at tick 30 a particle is
                        // shown only a quarter of the time.
                        double fadeChance = 1.0 - (vp.scatterTicks / 40.0);
                        if (random.nextDouble() < fadeChance) {
                            spawnParticle(vp.type, center.clone().add(vp.scatterX, vp.scatterY, vp.scatterZ));
                        }
                    }
                }

                // The task ends only after stop, once every scattered particle has expired. Before
                // stop, an empty list keeps the task running.
                if (scattering && particles.isEmpty()) {
                    this.cancel();
                    active = false;
                }
            }
        };
        task.runTaskTimer(plugin, 0, 1);
    }

    @Override
    public void stop() {
        // Returns early when not running or already scattering, so the velocities are set only
        // once.
        if (!active || scattering) return;
        scattering = true;

        for (VParticle vp : particles) {
            double currentRadius = 0.5 + (vp.y * 0.35) + vp.radiusOffset;
            // The tangent is the spiral's derivative by angle, (-r sin a, r cos a), times the
            // angular speed, which gives the sideways speed per tick.
            double tangentX = -currentRadius * vp.angularVelocity * Math.sin(vp.angle);
            double tangentZ = currentRadius * vp.angularVelocity * Math.cos(vp.angle);

            double radialX = Math.cos(vp.angle);
            double radialZ = Math.sin(vp.angle);

            double force = 1.2;
            double tangentialBoost = 1.5;

            // The outward push of 1.2 is added to 1.5 times the tangential speed. For example,
            // radius 1, angular velocity 0.2 and angle 0 give vx = 1.2 and vz = 0.3.
            vp.vx = (radialX * force) + (tangentX * tangentialBoost);
            vp.vz = (radialZ * force) + (tangentZ * tangentialBoost);

            // Add some vertical velocity based on its current flow
            vp.vy = (vp.yVelocity * 0.5) + (random.nextDouble() * 0.2);

            // Start scattering from the particle's last position
            vp.scatterX = vp.lastX;
            vp.scatterY = vp.y;
            vp.scatterZ = vp.lastZ;

            // Only verify if it's actually "inside" the player, then immediately force it over the limit
            double distSq = (vp.scatterX * vp.scatterX + vp.scatterZ * vp.scatterZ);
            // Points within 2 blocks of the axis are scaled out to exactly 2.1 blocks; a point at
            // 0.7 gets a factor of 3. Points within 0.1 of the axis are left in place.
            if (distSq < 4.0 && distSq > 0.01) {
                // Push it out to just past the safety limit
                double pushFactor = 2.1 / Math.sqrt(distSq);
                vp.scatterX *= pushFactor;
                vp.scatterZ *= pushFactor;
            }
        }
    }

    /**
     * Count 1 with zero offsets and zero speed places one motionless particle at exactly loc.
     */
    private void spawnParticle(VParticleType vpType, Location loc) {
        if (vpType.data != null) {
            loc.getWorld().spawnParticle(vpType.particle, loc, 1, 0, 0, 0, 0, vpType.data);
        } else {
            loc.getWorld().spawnParticle(vpType.particle, loc, 1, 0, 0, 0, 0);
        }
    }

    private class VParticle {
        VParticleType type;
        double angle, y, radiusOffset, angularVelocity, yVelocity;
        double lastX, lastZ;

        double scatterX, scatterY, scatterZ;
        double vx, vy, vz;
        int scatterTicks = 0;

        public VParticle(double angle, double y) {
            // Each particle gets a random type; an empty particleTypes array makes nextInt throw
            // IllegalArgumentException.
            this.type = particleTypes[random.nextInt(particleTypes.length)];
            this.angle = angle;
            this.y = y;
            // The offset falls within plus or minus 0.125 blocks, the angular speed between 0.15
            // and 0.20 radians per tick, and the climb between 0.05 and 0.07 blocks per tick.
            this.radiusOffset = (new Random().nextDouble() - 0.5) * 0.25;
            this.angularVelocity = 0.15 + (new Random().nextDouble() * 0.05);
            this.yVelocity = 0.05 + (new Random().nextDouble() * 0.02);
        }
    }
}
