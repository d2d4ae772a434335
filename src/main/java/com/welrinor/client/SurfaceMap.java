/*
 * Keeps a 512×512 float texture of ground heights for the 32×32 chunks around the camera, built up
 * a few chunks per call instead of all at once. update creates the texture on its first call and
 * fills it with UNKNOWN. It then rescans up to ten chunks: first window chunks whose slot holds
 * some other chunk, then a rolling sweep of the window. Each chunk's slot comes from its
 * coordinates modulo 32, so the window wraps through the texture, matching the REPEAT wrap mode.
 * reset forgets every slot so that all chunks are scanned again.
 */
package com.welrinor.client;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.FloatBuffer;
import java.util.Arrays;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

/**
 * A 512×512 R32F texture of surface heights around the camera, one texel per
 * block column, wrapping in a 32×32 chunk grid. Columns use the MOTION_BLOCKING
 * height with leaves skipped; unknown columns hold {@link #UNKNOWN}. A limited
 * number of chunks is scanned per frame.
 */
final class SurfaceMap {
    /**
     * Equals CHUNKS × 16 (32 × 16 = 512), so each block column in the grid gets one texel.
     */
    static final int SIZE = 512;
    static final float REACH = 240f;

    // Chunks per side of the wrapping grid.
    private static final int CHUNKS = 32;
    /**
     * Shared by both phases of update; the sweep only gets what the missing-chunk pass leaves.
     */
    private static final int SCANS_PER_FRAME = 10;
    private static final long NONE = Long.MIN_VALUE;

    private static final float UNKNOWN = -1_000_000f;

    private int texture;
    /**
     * Packed ChunkPos of the chunk last written into each slot, or NONE if none has been.
     */
    private final long[] stored = new long[CHUNKS * CHUNKS];
    /**
     * Sweep position in 0..1023, kept across calls so the sweep resumes where it stopped.
     */
    private int cursor;
    private final FloatBuffer column = BufferUtils.createFloatBuffer(16 * 16);
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    SurfaceMap() {
        Arrays.fill(stored, NONE);
    }

    int texture() {
        return texture;
    }

    /**
     * With every slot set to NONE, no slot matches, so later updates rescan every chunk. The
     * texture is refilled only if it already exists.
     */
    void reset() {
        Arrays.fill(stored, NONE);
        if (texture != 0) fillUnknown(); // drop stale heights
    }

    void update(ClientLevel level, double camX, double camZ) {
        if (texture == 0) {
            texture = GlStateManager._genTexture();
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            GlStateManager._bindTexture(texture);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R32F, SIZE, SIZE, 0,
                GL11.GL_RED, GL11.GL_FLOAT, (FloatBuffer) null);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST); // NEAREST filtering, repeat wrap, no mips
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
            fillUnknown();
            Arrays.fill(stored, NONE);
        }

        // Flooring before the shift keeps negative coordinates right: camX = -0.5 floors to -1,
        // and -1 >> 4 = -1.
        int ccx = Mth.floor(camX) >> 4;
        int ccz = Mth.floor(camZ) >> 4;
        int budget = SCANS_PER_FRAME;

        // First scan chunks around the camera whose slot holds another chunk.
        for (int dz = -CHUNKS / 2; dz < CHUNKS / 2 && budget > 0; dz++) {
            // The window spans ccx-16 to ccx+15 on each axis.
            for (int dx = -CHUNKS / 2; dx < CHUNKS / 2 && budget > 0; dx++) {
                int cx = ccx + dx;
                int cz = ccz + dz;
                int slot = slot(cx, cz);
                if (stored[slot] == ChunkPos.asLong(cx, cz)) continue;
                scan(level, cx, cz, slot);
                budget--;
            }
        }

        // Spend the rest of the budget re-scanning the grid in a rolling sweep.
        while (budget-- > 0) {
            // Advancing before use means a call covers cursor+1 onward; cursor 33 scans window
            // offset (1, 1), that is chunk (ccx-15, ccz-15).
            cursor = (cursor + 1) % (CHUNKS * CHUNKS);
            int cx = ccx - CHUNKS / 2 + cursor % CHUNKS;
            int cz = ccz - CHUNKS / 2 + cursor / CHUNKS;
            scan(level, cx, cz, slot(cx, cz));
        }
    }

    /**
     * Masking works as a non-negative modulo because 32 is a power of two: cx = -1 gives column
     * 31.
     */
    private static int slot(int cx, int cz) {
        return (cx & (CHUNKS - 1)) + (cz & (CHUNKS - 1)) * CHUNKS;
    }

    private void scan(ClientLevel level, int cx, int cz, int slot) {
        // The chunk is recorded even when it isn't loaded, so the first pass skips it after this
        // and only the sweep retries it.
        stored[slot] = ChunkPos.asLong(cx, cz);
        // Passing false only looks up the chunk without loading it, and may return null.
        LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, false);
        int minY = level.getMinBuildHeight();

        column.clear();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                float height = UNKNOWN; // not loaded yet: retried by the sweep
                if (chunk != null) {
                    int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                    while (y > minY) { // walk down past leaves to the first solid or fluid block
                        BlockState state = chunk.getBlockState(pos.set(x, y, z));
                        if (!state.is(BlockTags.LEAVES)
                                && (state.blocksMotion() || !state.getFluidState().isEmpty())) {
                            break;
                        }
                        y--;
                    }
                    // One above the block found, its top face; if the walk reaches minY the height
                    // is minY + 1.
                    height = y + 1f;
                }
                column.put(height);
            }
        }
        column.flip();
        // Uses the same masking as slot, so the 16×16 block lands at that slot's texel offset.
        upload((cx & (CHUNKS - 1)) * 16, (cz & (CHUNKS - 1)) * 16, 16, 16, column);
    }

    private void fillUnknown() {
        FloatBuffer all = BufferUtils.createFloatBuffer(SIZE * SIZE);
        for (int i = 0; i < SIZE * SIZE; i++) all.put(UNKNOWN);
        all.flip();
        upload(0, 0, SIZE, SIZE, all);
    }

    private void upload(int x, int y, int w, int h, FloatBuffer data) {
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(texture);
        // Resets unpack state that other code may have changed, so the tightly packed buffer is
        // read row by row from its start.
        GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4);
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, x, y, w, h, GL11.GL_RED, GL11.GL_FLOAT, data);
    }
}
