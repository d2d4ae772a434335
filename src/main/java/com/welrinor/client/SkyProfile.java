package com.welrinor.client;

import com.welrinor.client.gl.GpuTimer;

/**
 * Optional profiling of the sky rendering parts: one GPU timer per part plus
 * an accumulated CPU time. Only one part is open at a time.
 */
final class SkyProfile {
    static final int DEPTH = 0;
    static final int REFRESH_NEAR = 1;
    static final int REFRESH_FAR = 2;
    static final int REFRESH_HORIZON = 3;
    static final int SURFACE = 4;
    static final int DRAW_HORIZON = 5;
    static final int DRAW_FAR = 6;
    static final int DRAW_NEAR = 7;
    static final int AFTER = 8;
    static final int NEAR_LAYER = 9;
    /**
     * PARTS sizes the timer array, so every part index must stay below it.
     */
    static final int PARTS = 10;
    static final GpuTimer[] timers = new GpuTimer[PARTS];

    static boolean enabled;
    /** Accumulated CPU time in nanoseconds. */
    static long cpuNanos;
    /**
     * −1 means no part is open.
     */
    private static int open = -1;

    private SkyProfile() {}

    static void begin(int part) {
        // While disabled, no timers are created.
        if (!enabled) return;
        // Starting a part closes the one still open.
        end();
        if (timers[part] == null) timers[part] = new GpuTimer();
        timers[part].begin();
        open = part;
    }

    static void end() {
        if (open >= 0) {
            timers[open].end();
            open = -1;
        }
    }

    /** Adds a CPU time interval while profiling is enabled. */
    static void cpu(long nanos) {
        if (enabled) cpuNanos += nanos;
    }
}
