package com.welrinor.client;

import com.welrinor.client.gl.Gl;
import com.welrinor.client.gl.GlProgram;
import com.welrinor.config.SkySettings;
import com.mojang.blaze3d.platform.GlStateManager;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL30C;

/**
 * The cloud volume: density, light, occupancy and coarse occupancy textures on a grid that slides with the camera,
 * plus a shadow map.
 *
 * <p>The textures wrap around ({@link #originModX()}, {@link #originModZ()}), so a slide only re-renders the columns
 * that came into range. Besides that, the density is filled 64 rows a frame at first and then refreshed in bands,
 * and the light is rebuilt row by row after its direction jumps.
 */
final class CloudVolume {

    /**
     * Texels per side of the volume. Must stay a power of two, because addColumns wraps with & (N
     * - 1).
     */
    static final int N = 512;
    /**
     * Texels per occupancy cell on each axis: the occupancy is N / CELL = 128 per side and layers
     * / CELL deep.
     */
    static final int CELL = 4;
    /** Period of the cloud noise, in blocks. */
    static final long NOISE_PERIOD = 64 * 1024L;
    /** Shadow-map resolution. */
    static final int SHADOW_RES = 256;
    static final int BLOCK_CELLS = 4;

    /** Bands of 4 rows the density is refreshed in. */
    private static final int BANDS = 128;
    /** Bands refreshed per frame while the coverage is changing. */
    private static final int DRIFT_BANDS = 2;
    /** Rows of density filled per frame until the first fill is complete. */
    private static final int FILL_ROWS = 64;
    /**
     * Height of the scratch column array, so fillDensity renders at most 64 rows per pass.
     */
    private static final int COLUMN_ROWS = 64;

    int layers;
    int blockSize;

    int densityTex;
    int lightTex;
    int occupancyTex;
    int coarseTex;
    int shadowTex;
    /** Layered framebuffers, one per 3D texture. */
    private int densityFbo;
    private int lightFbo;
    private int occupancyFbo;
    private int coarseFbo;
    private int shadowFbo;

    /** Grid position of texel 0, a multiple of 4. */
    long originX;
    long originZ;
    private boolean filled;

    /** Updates so far: paces the periodic density refresh. */
    private int frame;
    /** Next density row of the first fill, 512 when complete. */
    private int fillRow;
    /** Next row of a pending light rebuild, 512 when complete. */
    private int lightRow;
    /**
     * Next band of the periodic refresh, 0..127, wrapping back to 0.
     */
    private int band;
    /** Frames of faster refresh left after a coverage change. */
    private int driftFrames;

    private float lastLightX;
    /**
     * Starts pointing straight up, so the first jump test compares against (0, 1, 0).
     */
    private float lastLightY = 1.0f;
    private float lastLightZ;
    /**
     * -1 means no coverage seen yet, so the first update never counts as a coverage change.
     */
    private double lastCoverage = -1.0;
    /**
     * -1 until the first update records SkySettings.version().
     */
    private int lastSettings = -1;
    /**
     * Must be positive: update takes frame % refreshEvery.
     */
    private final int refreshEvery;

    CloudVolume(int refreshEvery) {
        this.refreshEvery = refreshEvery;
    }

    boolean allocatedFor(int layers, int blockSize) {
        return densityTex != 0 && this.layers == layers && this.blockSize == blockSize;
    }

    /**
     * Frees first, so calling it again for a new size replaces the old objects.
     */
    void allocate(int layers, int blockSize) {
        free();
        this.layers = layers;
        this.blockSize = blockSize;
        // No light rebuild pending until the light direction jumps.
        this.lightRow = N;
        // Called with its result ignored, so that the check below only covers the allocations in
        // between.
        Gl.outOfMemory();
        densityTex = Gl.texture3D(GL30.GL_R8, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, N, N, layers, true);
        lightTex = Gl.texture3D(GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, N, N, layers, false);
        occupancyTex = Gl.texture3D(GL30.GL_R8, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, N / CELL, N / CELL, layers / CELL, false);
        // Coarse grid of 32 x 32: each coarse texel spans 16 volume texels across.
        int coarse = N / 16;
        coarseTex = Gl.texture3D(GL30.GL_R8, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, coarse, coarse, coarseLayers(), false);

        shadowTex = Gl.texture2D(GL30.GL_R16F, GL11.GL_RED, GL11.GL_FLOAT, SHADOW_RES, SHADOW_RES, true, GL12.GL_CLAMP_TO_EDGE);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(shadowTex);
        // Trilinear filtering with levels 0..8, which is exactly the chain from 256 down to 1 x 1.
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 8);
        GlStateManager._bindTexture(0);

        // On failure everything is freed, so allocatedFor stays false and a later call can retry.
        if (Gl.outOfMemory()) {
            free();
            throw new IllegalStateException("Not enough video memory for the clouds");
        }
        // Framebuffers are only created once the textures have passed the memory check.
        densityFbo = Gl.layeredFramebuffer(densityTex);
        lightFbo = Gl.layeredFramebuffer(lightTex);
        occupancyFbo = Gl.layeredFramebuffer(occupancyTex);
        coarseFbo = Gl.layeredFramebuffer(coarseTex);
        shadowFbo = Gl.framebuffer(shadowTex);
        filled = false;
    }

    void free() {
        Gl.deleteTexture3D(densityTex);
        Gl.deleteTexture3D(lightTex);
        Gl.deleteTexture3D(occupancyTex);
        Gl.deleteTexture3D(coarseTex);
        Gl.deleteTexture2D(shadowTex);
        Gl.deleteFramebuffer(densityFbo);
        Gl.deleteFramebuffer(lightFbo);
        Gl.deleteFramebuffer(occupancyFbo);
        Gl.deleteFramebuffer(coarseFbo);
        Gl.deleteFramebuffer(shadowFbo);
        densityTex = lightTex = occupancyTex = coarseTex = shadowTex = 0;
        densityFbo = lightFbo = occupancyFbo = coarseFbo = shadowFbo = 0;
        filled = false;
    }

    /** Uniforms the column and density shaders share. */
    private void setShapeUniforms(GlProgram p, SkyFrame snap) {
        p.set("uOriginMod", originModX(), originModZ());
        // floorMod keeps the noise origin in [0, 65536) even for negative origins. With originX =
        // -8 and blockSize = 4, -32 becomes 65504.
        p.set("uNoiseOrigin", Math.floorMod(originX * blockSize, NOISE_PERIOD), Math.floorMod(originZ * blockSize, NOISE_PERIOD));
        p.set("uBlockSize", (float) blockSize);
        p.set("uThickness", snap.shapeHeight);
        p.set("uCoverage", snap.coverage);
        p.set("uTime", snap.evolutionTime);
        p.set("uSeed", snap.seed);
        // Same origin-relative frame as the density.
        float cx = (float) (snap.camCloudX - originX * blockSize);
        float cz = (float) (snap.camCloudZ - originZ * blockSize);
        // stormCount must not exceed 8, the length of STORMS and STORM_INFO.
        for (int i = 0; i < snap.stormCount; i++) {
            p.set(STORMS[i], snap.storms[i * 4] + cx, snap.storms[i * 4 + 1] + cz, snap.storms[i * 4 + 2], snap.storms[i * 4 + 3]);
            p.set(STORM_INFO[i], snap.stormInfo[i * 4], snap.stormInfo[i * 4 + 1], snap.stormInfo[i * 4 + 2], snap.stormInfo[i * 4 + 3]);
        }
        p.set("uStormCount", snap.stormCount);
    }

    /**
     * Uniform names are built once here, not on every frame.
     */
    static final String[] STORMS = new String[SkyFrame.MAX_STORMS];
    static final String[] STORM_INFO = new String[SkyFrame.MAX_STORMS];

    static {
        for (int i = 0; i < SkyFrame.MAX_STORMS; i++) {
            STORMS[i] = "uStorms[" + i + "]";
            STORM_INFO[i] = "uStormInfo[" + i + "]";
        }
    }

    private static final int COLUMN_LAYERS = 8;

    /** Scratch column array and its framebuffer, shared by all volumes. */
    private static int columnTex;
    private static int columnFbo;

    /**
     * Renders the given rects into the density texture, 64 rows at a time, in two passes: the per-column data into
     * the column array first, then the density layers sampled from it.
     */
    private void fillDensity(SkyRenderer.Programs programs, SkyFrame snap, List<int[]> rects) {
        // Created on the first fill, with one colour attachment per array layer so one draw writes
        // all 8 layers.
        if (columnTex == 0) {
            columnTex = Gl.textureArray(GL30C.GL_RGBA32F, GL11.GL_RGBA, GL11.GL_FLOAT, N, COLUMN_ROWS, COLUMN_LAYERS);
            columnFbo = GlStateManager.glGenFramebuffers();
            GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, columnFbo);
            int[] attachments = new int[COLUMN_LAYERS];
            for (int i = 0; i < COLUMN_LAYERS; i++) {
                GL30.glFramebufferTextureLayer(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0 + i, columnTex, 0, i);
                attachments[i] = GL30C.GL_COLOR_ATTACHMENT0 + i;
            }
            GL20.glDrawBuffers(attachments);
            Gl.checkFramebuffer("cloud columns");
        }
        // Rects are {x0, y0, x1, y1}. They are walked in 64-row steps because the column array
        // holds only 64 rows: rows 120..130 take one pass of 10 rows, rows 0..512 take 8 passes.
        for (int[] r : rects) for (int row = r[1]; row < r[3]; row += COLUMN_ROWS) {
            int rows = Math.min(COLUMN_ROWS, r[3] - row);
            GlProgram col = programs.columns;
            col.use();
            setShapeUniforms(col, snap);
            col.set("uCacheRow", row);
            GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, columnFbo);
            GlStateManager._viewport(0, 0, N, COLUMN_ROWS);
            // The column array is addressed from row 0; the true row reaches the shader through
            // uCacheRow.
            GlStateManager._scissorBox(r[0], 0, r[2] - r[0], rows);
            Gl.drawFullscreen();

            GlProgram den = programs.density;
            den.use();
            setShapeUniforms(den, snap);
            den.set("uCacheRow", row);
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, columnTex);
            den.set("uColumns", 0);
            GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, densityFbo);
            GlStateManager._viewport(0, 0, N, N);
            GlStateManager._scissorBox(r[0], row, r[2] - r[0], rows);
            Gl.drawFullscreenLayers(layers);
            // Unbound before the next step renders into the column array again.
            GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, 0);
        }
    }

    private int coarseLayers() {
        // Occupancy layers divided by CELL, rounded up. For example, 72 layers give 18 occupancy
        // layers and 5 coarse layers.
        return (layers / CELL + CELL - 1) / CELL;
    }

    /** Forces a full refill on the next update. */
    void invalidate() {
        filled = false;
    }

    /**
     * Texel where grid column originX lands in the wrapped texture, always 0..511. For example,
     * originX = -4 gives 508.
     */
    int originModX() {
        return Math.floorMod(originX, N);
    }

    int originModZ() {
        return Math.floorMod(originZ, N);
    }

    /**
     * Moves the volume with the camera and re-renders the parts of it that need it.
     *
     * @param shadowPass whether to also render the shadow map
     */
    void update(SkyRenderer.Programs programs, SkyFrame snap, boolean shadowPass) {
        frame++;
        // Centre the volume on the camera, snapped to whole cells.
        long targetX = Math.floorDiv((long) Math.floor(snap.camCloudX / blockSize) - N / 2, CELL) * CELL;
        long targetZ = Math.floorDiv((long) Math.floor(snap.camCloudZ / blockSize) - N / 2, CELL) * CELL;

        // Rebuild the light when its direction has moved noticeably.
        boolean jumped = snap.bakeDir.x * lastLightX + snap.bakeDir.y * lastLightY + snap.bakeDir.z * lastLightZ < 0.99995f;
        // Refresh faster for a while when the coverage changes.
        if (lastCoverage >= 0 && Math.abs(snap.coverage - lastCoverage) > 1.0e-4) driftFrames = FILL_ROWS;
        // Settings changed: refill the whole volume.
        if (lastSettings != SkySettings.version()) {
            lastSettings = SkySettings.version();
            filled = false;
        }
        lastLightX = snap.bakeDir.x;
        lastLightY = snap.bakeDir.y;
        lastLightZ = snap.bakeDir.z;
        lastCoverage = snap.coverage;

        List<int[]> toDensity = new ArrayList<>(6);
        // A slide keeps the old texels only when the volume was filled and moved less than N on
        // both axes; otherwise it starts over.
        if (filled && Math.abs(targetX - originX) < N && Math.abs(targetZ - originZ) < N) {
            // Only the columns that slid into range need new density.
            long dx = targetX - originX;
            long dz = targetZ - originZ;
            originX = targetX;
            originZ = targetZ;
            int modX = originModX();
            int modZ = originModZ();
            // The casts are exact because |dx| < N. Positive moves expose columns at the high end
            // (N - dx..N), negative ones at the low end.
            if (dx > 0) addColumns(toDensity, modX, N - (int) dx, N, true);
            else if (dx < 0) addColumns(toDensity, modX, 0, (int) -dx, true);
            if (dz > 0) addColumns(toDensity, modZ, N - (int) dz, N, false);
            else if (dz < 0) addColumns(toDensity, modZ, 0, (int) -dz, false);
        } else {
            // First fill, or moved too far: start over.
            originX = targetX;
            originZ = targetZ;
            // Banded refreshes pause until this fill reaches row 512, which takes 8 frames.
            fillRow = 0;
            filled = true;
        }

        // Fill 64 rows a frame until the volume is complete, then refresh it band by band.
        if (fillRow < N) {
            toDensity.add(new int[] {0, fillRow, N, fillRow + FILL_ROWS});
            fillRow += FILL_ROWS;
        } else {
            // Two bands a frame while drifting, otherwise one band every refreshEvery frames.
            int bands = driftFrames > 0 ? DRIFT_BANDS : (frame % refreshEvery == 0 ? 1 : 0);
            if (driftFrames > 0) driftFrames--;
            if (bands > 0) {
                // Clamped so that a rect never passes row 512. For example, band 127 with 2 bands
                // becomes one band, rows 508..512, and the next band is 0.
                bands = Math.min(bands, (N / CELL) - band);
                toDensity.add(new int[] {0, band * CELL, N, (band + bands) * CELL});
                band = (band + bands) % (N / CELL);
            }
        }

        // A light direction jump rebuilds the light 64 rows a frame, on top of the density's rows.
        if (jumped) lightRow = 0;
        // toLight shares toDensity unless a rebuild is pending. The copy keeps the extra light
        // rows out of the density and occupancy passes.
        List<int[]> toLight = toDensity;
        if (lightRow < N) {
            toLight = new ArrayList<>(toDensity);
            toLight.add(new int[] {0, lightRow, N, lightRow + FILL_ROWS});
            lightRow += FILL_ROWS;
        }
        // Nothing changed this frame and no shadow pass is asked for: no GL state is touched.
        if (toDensity.isEmpty() && toLight.isEmpty() && !shadowPass) return;

        GlStateManager._disableBlend();
        GlStateManager._disableDepthTest();
        GlStateManager._depthMask(false);
        GlStateManager._disableCull();
        GlStateManager._enableScissorTest();

        fillDensity(programs, snap, toDensity);

        // The density stays on unit 0 for the light, occupancy and shadow passes; the coarse pass
        // uses unit 1 so that this binding survives.
        Gl.bind3D(0, densityTex);

        GlProgram p = programs.light;
        p.use();
        p.set("uDensity", 0);
        p.set("uOriginMod", originModX(), originModZ());
        p.set("uLayers", layers);
        p.set("uLightDir", snap.bakeDir);
        p.set("uAbsorption", snap.absorption * blockSize);
        drawLayers(lightFbo, layers, toLight, 1);

        p = programs.occupancy;
        p.use();
        p.set("uDensity", 0);
        // Dividing by CELL is exact: origins, bands and fill rows are all multiples of 4.
        drawLayers(occupancyFbo, layers / CELL, toDensity, CELL);

        // Coarse occupancy: 16 texels of the volume per cell.
        p = programs.coarse;
        p.use();
        Gl.bind3D(1, occupancyTex);
        p.set("uOccupancy", 1);
        p.set("uCellLayers", layers / CELL);
        // Edges are rounded outward, so a strip that covers part of a coarse cell still updates
        // it. For example, rows 508..512 map to coarse row 31.
        int coarseFactor = CELL * CELL;
        GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, coarseFbo);
        GlStateManager._viewport(0, 0, N / coarseFactor, N / coarseFactor);
        for (int[] r : toDensity) {
            int x0 = r[0] / coarseFactor, y0 = r[1] / coarseFactor;
            int x1 = (r[2] + coarseFactor - 1) / coarseFactor, y1 = (r[3] + coarseFactor - 1) / coarseFactor;
            GlStateManager._scissorBox(x0, y0, x1 - x0, y1 - y0);
            Gl.drawFullscreenLayers(coarseLayers());
        }
        Gl.bind3D(1, 0);
        GlStateManager._disableScissorTest();

        // Without a shadow pass the update ends here; the scissor test is already off.
        if (!shadowPass) return;

        // Shadow map seen from the light's direction.
        GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, shadowFbo);
        GlStateManager._viewport(0, 0, SHADOW_RES, SHADOW_RES);
        p = programs.shadow;
        p.use();
        p.set("uDensity", 0);
        p.set("uOriginMod", originModX(), originModZ());
        p.set("uLayers", layers);
        p.set("uLightDir", snap.shadowDir);
        p.set("uAbsorption", snap.absorption * blockSize * 0.8f);
        p.set("uTexelSize", 2.0f);
        Gl.drawFullscreen();
        GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, 0);
        // Mipmaps for soft shadow lookups.
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(shadowTex);
        // Rebuilds the mip chain read through the trilinear filter set up in allocate.
        GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        GlStateManager._bindTexture(0);
    }

    /** {@code scale} = 1 for full-density, {@link #CELL} for the occupancy that shrinks by it. */
    private static void drawLayers(int fbo, int layerCount, List<int[]> rects, int scale) {
        GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, fbo);
        GlStateManager._viewport(0, 0, N / scale, N / scale);
        for (int[] r : rects) {
            GlStateManager._scissorBox(r[0] / scale, r[1] / scale, (r[2] - r[0]) / scale, (r[3] - r[1]) / scale);
            Gl.drawFullscreenLayers(layerCount);
        }
    }

    /** Adds the columns {@code from..to} (relative to the origin) along one axis, split where they wrap around. */
    private static void addColumns(List<int[]> out, int originMod, int from, int to, boolean alongX) {
        // & (N - 1) equals floorMod by N only because N is a power of two. For example, originMod
        // 8 with columns 496..512 gives s = 504, which splits into 504..512 and 0..8.
        int s = (originMod + from) & (N - 1), len = to - from;
        if (s + len <= N) add(out, s, s + len, alongX);
        else {
            add(out, s, N, alongX);
            add(out, 0, s + len - N, alongX);
        }
    }

    /** Rect as {x0, y0, x1, y1}: a full-height strip when {@code alongX}, otherwise a full-width one. */
    private static void add(List<int[]> out, int a, int b, boolean alongX) {
        out.add(alongX ? new int[] {a, 0, b, N} : new int[] {0, a, N, b});
    }

}
