package com.welrinor.weather;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * A storm as the server issues it and the client carries it.
 *
 * {@code x, z} is where the cloud mass is at {@code born}; it travels at a
 * constant velocity from then on, so every observer computes the same position
 * from the same game time.
 *
 * Strength rises through {@code grow} ticks and falls through {@code fade} ticks.
 */
public record Storm(int id, double x, double z, float vx, float vz,
                    long born, long end,
                    int grow, int fade, float radius, float thunder) {

    /**
     * Straight-line motion in ticks: vx 0.5 blocks per tick, 100 ticks after born, gives x + 50.
     */
    public double centerX(double time) {
        return x + vx * (time - born);
    }

    public double centerZ(double time) {
        return z + vz * (time - born);
    }

    /** 0..1. Zero before birth and after the end. */
    public float strength(double time) {
        if (time <= born || time >= end) {
            return 0.0f;
        }
        // Math.max(grow, 1) avoids dividing by zero, so grow 0 means full strength one tick after
        // birth. With grow 200 and 100 ticks elapsed, t is 0.5 and smooth gives 0.5.
        float in = smooth((float) ((time - born) / Math.max(grow, 1)));
        float out = smooth((float) ((end - time) / Math.max(fade, 1)));
        return Math.min(in, out);
    }

    /** Rain at a column: full inside a ragged core, fading out towards the
     * ragged edge. The edge is a function of angle from the centre, fixed per
     * storm, so the cloud keeps one shape while it moves. */
    public float rainAt(double px, double pz, double time) {
        float s = strength(time);
        if (s <= 0.0f) {
            return 0.0f;
        }
        double dx = px - centerX(time);
        double dz = pz - centerZ(time);
        double d = Math.sqrt(dx * dx + dz * dz);
        // ragged stays within 0.82..1.18, so rain is already zero past 1.18 radii; this cut-off
        // only skips the rest of the work.
        if (d > radius * 1.3) {
            return 0.0f;
        }
        float edge = radius * ragged(dx, dz);
        // Full rain inside 55% of the ragged edge, none at the edge.
        return s * (1.0f - smoothstep(edge * 0.55f, edge, (float) d));
    }

    /** Thunder weight at a column, strongest near the centre. */
    public float thunderAt(double px, double pz, double time) {
        if (thunder <= 0.0f) {
            return 0.0f;
        }
        float s = strength(time);
        if (s <= 0.0f) {
            return 0.0f;
        }
        double dx = px - centerX(time);
        double dz = pz - centerZ(time);
        double d = Math.sqrt(dx * dx + dz * dz);
        // Full thunder within 0.35 radius and none beyond 0.8 radius, on a round edge that ignores
        // ragged.
        return thunder * s * (1.0f - smoothstep(radius * 0.35f, radius * 0.8f, (float) d));
    }

    /**
     * Edge factor 1 + 0.18 * (sin + 0.6 sin) / 1.6, which stays between 0.82 and 1.18.
     */
    private float ragged(double dx, double dz) {
        double angle = Math.atan2(dz, dx);
        return (float) (1.0 + 0.18 * (Math.sin(3.0 * angle + phase(1))
                + 0.6 * Math.sin(5.0 * angle + phase(2))) / 1.6);
    }

    /** A fixed phase per storm, derived from its id: deterministic, so it
     * survives save/load and crossing the wire without being carried. */
    public float phase(int which) {
        // Integer multiplications wrap. Only the low 16 bits are kept, which maps to an angle from
        // 0 to 2π.
        int h = id * 73856093 ^ which * 19349663;
        h ^= h >>> 13;
        h *= 0x5BD1E995;
        h ^= h >>> 15;
        return (h & 0xFFFF) / 65535.0f * (float) (Math.PI * 2.0);
    }

    private static float smooth(float t) {
        t = Math.max(0.0f, Math.min(1.0f, t));
        return t * t * (3.0f - 2.0f * t);
    }

    static float smoothstep(float edge0, float edge1, float x) {
        return smooth((x - edge0) / (edge1 - edge0));
    }

    /** The same storm, ending no later than {@code by}. */
    public Storm endingBy(long by, int fadeTicks) {
        // Already ending by then, so it is returned unchanged.
        if (end <= by) {
            return this;
        }
        // The fade is clamped to the storm's age at by and to at least 1. Because strength is the
        // minimum of growth and fade, a storm still growing never jumps upward.
        return new Storm(id, x, z, vx, vz, born, by, grow,
                Math.max(1, (int) Math.min(fadeTicks, by - born)), radius, thunder);
    }

    /**
     * The keys here must match load.
     */
    CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("id", id);
        t.putDouble("x", x);
        t.putDouble("z", z);
        t.putFloat("vx", vx);
        t.putFloat("vz", vz);
        t.putLong("born", born);
        t.putLong("end", end);
        t.putInt("grow", grow);
        t.putInt("fade", fade);
        t.putFloat("radius", radius);
        t.putFloat("thunder", thunder);
        return t;
    }

    static Storm load(CompoundTag t) {
        return new Storm(t.getInt("id"), t.getDouble("x"), t.getDouble("z"),
                t.getFloat("vx"), t.getFloat("vz"), t.getLong("born"), t.getLong("end"),
                t.getInt("grow"), t.getInt("fade"), t.getFloat("radius"), t.getFloat("thunder"));
    }

    /**
     * read must take the same types in the same order.
     */
    void write(FriendlyByteBuf buf) {
        buf.writeVarInt(id);
        buf.writeDouble(x);
        buf.writeDouble(z);
        buf.writeFloat(vx);
        buf.writeFloat(vz);
        buf.writeVarLong(born);
        buf.writeVarLong(end);
        buf.writeVarInt(grow);
        buf.writeVarInt(fade);
        buf.writeFloat(radius);
        buf.writeFloat(thunder);
    }

    static Storm read(FriendlyByteBuf buf) {
        return new Storm(buf.readVarInt(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readFloat(), buf.readVarLong(), buf.readVarLong(),
                buf.readVarInt(), buf.readVarInt(), buf.readFloat(), buf.readFloat());
    }
}
