package com.welrinor.client;

import com.welrinor.weather.Storm;
import com.welrinor.weather.Storms;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side lightning flashes in storms under local weather, with thunder
 * played after the sound's travel time.
 */
final class StormFlashes {
    static final int MAX_FLASHES = 4;
    /** A flash at a world position, starting at a game time. */
    private record Flash(double x, double y, double z, double start, float strength, int pulses) {}

    /** A thunder sound due at a game tick. */
    private record Thunder(long at, double distance, double x, double y, double z) {}

    /** Speed of sound in blocks per tick. */
    private static final double SOUND_PER_TICK = 343.0 / 20.0;

    private static final List<Flash> flashes = new ArrayList<>();
    private static final List<Thunder> thunders = new ArrayList<>();
    private static final RandomSource random = RandomSource.create();

    private StormFlashes() {}

    static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == null || !Storms.local(level)) {
            flashes.clear();
            thunders.clear();
            return;
        }
        // While paused, pending thunder waits and no flashes start.
        if (mc.isPaused()) return;

        long now = level.getGameTime();
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        for (Storm s : Storms.clientStorms()) {
            float strength = s.strength(now);
            // Only thundering storms at 0.30 strength or above flash.
            if (s.thunder() <= 0f || strength < 0.30f) continue;
            // Random chance per tick, scaled by storm strength and thunder.
            if (random.nextFloat() >= 0.006f * strength * s.thunder()) continue;
            flash(level, s, now, cam);
        }

        // 12 ticks covers the longest envelope: a third pulse starts at 7 and ends at 11.
        flashes.removeIf(f -> now - f.start > 12.0);
        Iterator<Thunder> it = thunders.iterator();
        while (it.hasNext()) {
            Thunder t = it.next();
            // Thunder stays queued until its tick arrives.
            if (now < t.at) continue;
            it.remove();
            // Played a few blocks from the camera, in the direction of the flash.
            Vec3 toward = new Vec3(t.x - cam.x, t.y - cam.y, t.z - cam.z)
                    .normalize()
                    .scale(4.0);
            // Volume is full within 500 blocks and holds its 0.12 floor beyond about 4167.
            float volume = (float) Mth.clamp(500.0 / Math.max(t.distance, 1.0), 0.12, 1.0);
            // Distant thunder sounds lower.
            float pitch = (float) Mth.clamp(1.0 - t.distance / 5000.0, 0.5, 0.95);
            level.playLocalSound(
                cam.x + toward.x, cam.y + toward.y, cam.z + toward.z,
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER,
                volume, pitch, false
            );
        }
        // Keep only the latest 32 pending thunders.
        if (thunders.size() > 32) thunders.subList(0, thunders.size() - 32).clear();
    }

    private static void flash(ClientLevel level, Storm s, double now, Vec3 cam) {
        double angle = random.nextDouble() * Math.PI * 2.0;
        // Uniform point in the inner disc of the storm.
        double fromCenter = Math.sqrt(random.nextDouble()) * s.radius() * 0.60;
        double x = s.centerX(now) + Math.cos(angle) * fromCenter;
        double z = s.centerZ(now) + Math.sin(angle) * fromCenter;
        // Flashes sit 30 to 250 blocks above the cloud base.
        double y = SkyFrame.cloudBaseNow + 30.0 + random.nextDouble() * 220.0;
        add(new Flash(x, y, z, now, 0.60f + 0.40f * random.nextFloat(), 1 + random.nextInt(3)));

        double distance = Math.sqrt((x - cam.x) * (x - cam.x) + (y - cam.y) * (y - cam.y) + (z - cam.z) * (z - cam.z));
        // Rounding up keeps thunder from arriving early. Example: 700 blocks is 40.8 ticks, so it
        // plays at +41.
        thunders.add(new Thunder((long) Math.ceil(now + distance / SOUND_PER_TICK), distance, x, y, z));
        if (distance < 700.0) level.setSkyFlashTime(2);
    }

    private static void add(Flash f) {
        // At capacity the oldest flash is dropped.
        if (flashes.size() >= MAX_FLASHES) flashes.remove(0);
        flashes.add(f);
    }

    /** Adds a flash just above the cloud base for a lightning bolt at x, z. */
    static void bolt(ClientLevel level, double x, double z) {
        if (Storms.local(level)) {
            add(new Flash(x, SkyFrame.cloudBaseNow + 24.0, z, level.getGameTime(), 1f, 1 + random.nextInt(2)));
        }
    }

    /** Fill xyz=camera-relative position, w=brightness. Multi-pulse envelope. */
    static int fill(float[] out, double camX, double camY, double camZ, double time) {
        int n = 0;
        for (Flash f : flashes) {
            double age = time - f.start;
            float bright = 0f;
            // Pulses start every 3.5 ticks, each lasting 4 ticks and decaying as exp(−1.3u).
            // Overlapping pulses take the brighter value.
            for (int k = 0; k < f.pulses; k++) {
                double u = age - k * 3.5;
                if (u >= 0.0 && u < 4.0) bright = Math.max(bright, (float) Math.exp(-u * 1.3));
            }
            // The caller's array must hold MAX_FLASHES × 4 floats. Dim flashes take no slot.
            if (bright <= 0.01f || n == MAX_FLASHES) continue;
            out[n * 4] = (float) (f.x - camX);
            out[n * 4 + 1] = (float) (f.y - camY);
            out[n * 4 + 2] = (float) (f.z - camZ);
            out[n * 4 + 3] = bright * f.strength;
            n++;
        }
        return n;
    }
}
