package com.welrinor.client.gl;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

/**
 * Sums GL_TIME_ELAPSED query results — the GPU duration of whatever draws fall between begin() and end(), without
 * stalling the pipeline. Requires GL 3.3+. Results come back asynchronously through a ring of queries, so readings
 * lag by several frames; takeAverage() returns the mean since the last call and resets to accumulate the next window.
 */
public final class GpuTimer {
    private static final int RING = 6;

    private final int[] queries = new int[RING];
    private final boolean[] pending = new boolean[RING];
    private int index;
    private boolean running;
    private double totalMs;
    private int samples;

    public void begin() {
        // GL never hands out query name 0, so a zero in slot 0 means the ring is not yet
        // generated.
        if (queries[0] == 0) GL15.glGenQueries(queries);
        // A slot still pending when reused is read if its result is ready, otherwise dropped rather than stalling.
        int q = queries[index];
        // Only begin() reads results, so a slot is collected once RING frames later.
        if (pending[index]) collect(index);
        GL15.glBeginQuery(GL33.GL_TIME_ELAPSED, q);
        running = true;
    }

    public void end() {
        if (!running) return;
        GL15.glEndQuery(GL33.GL_TIME_ELAPSED);
        pending[index] = true;
        // The slot advances only when a query ends, so end() without begin() leaves the ring
        // untouched.
        index = (index + 1) % RING;
        running = false;
    }

    private void collect(int i) {
        if (GL15.glGetQueryObjecti(queries[i], GL15.GL_QUERY_RESULT_AVAILABLE) != 0) {
            // Results are in nanoseconds: 2,500,000 ns becomes 2.5 ms.
            totalMs += GL33.glGetQueryObjecti64(queries[i], GL15.GL_QUERY_RESULT) / 1.0e6;
            samples++;
        }
        pending[i] = false;
    }

    /** Mean GPU milliseconds per collected query since the last call; 0 when nothing has arrived yet. */
    public double takeAverage() {
        double average = samples == 0 ? 0 : totalMs / samples;
        totalMs = 0;
        samples = 0;
        return average;
    }
}
