package com.welrinor.weather;

import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

/** Moves a lightning bolt onto the nearest Sable ship under a thunderstorm. */
final class SableShips {

    // Horizontal search distance around the bolt.
    private static final double REACH = 160.0;

    private SableShips() {
    }

    /**
     * Only ships whose box reaches below cloudTop and whose centre has thunder above 0.25 count,
     * and the horizontally nearest centre wins. If there is no such ship, or no solid block is
     * found on it, the bolt stays where it was.
     */
    static void strike(ServerLevel level, LightningBolt bolt, double cloudTop) {
        double bx = bolt.getX(), bz = bolt.getZ();
        // Spans REACH each side horizontally, 320 blocks across, and from the build floor up to
        // the cloud top.
        BoundingBox3d near = new BoundingBox3d(
                bx - REACH, level.getMinBuildHeight(), bz - REACH,
                bx + REACH, cloudTop, bz + REACH);

        SubLevelAccess best = null;
        double bestSq = Double.MAX_VALUE;
        for (SubLevelAccess ship : SableCompanion.INSTANCE.getAllIntersecting(level, near)) {
            BoundingBox3dc box = ship.boundingBox();
            // Ships entirely at or above the cloud top are skipped.
            if (box.minY() >= cloudTop) {
                continue;
            }
            // Only ships whose centre is under strong thunder are candidates.
            double cx = (box.minX() + box.maxX()) * 0.5;
            double cz = (box.minZ() + box.maxZ()) * 0.5;
            if (Storms.thunderAt(level, cx, cz) <= 0.25F) {
                continue;
            }
            // Squared distance is enough for comparison; on a tie the ship found first is kept.
            double d = (cx - bx) * (cx - bx) + (cz - bz) * (cz - bz);
            if (d < bestSq) {
                bestSq = d;
                best = ship;
            }
        }
        if (best == null) {
            return;
        }

        Vector3d hit = new Vector3d();
        BlockPos struck = topOf(level, best, hit);
        if (struck == null) {
            return;
        }
        // Move the bolt onto the ship and set the struck block alight.
        bolt.moveTo(hit.x, hit.y, hit.z);
        ignite(level, struck);
    }

    /** A solid block of the ship found by scanning random columns of its box
     * from the top down; {@code hit} receives the world position above it. */
    private static BlockPos topOf(ServerLevel level, SubLevelAccess ship, Vector3d hit) {
        BoundingBox3dc box = ship.boundingBox();
        Pose3dc pose = ship.logicalPose();
        RandomSource rng = level.getRandom();
        Vector3d world = new Vector3d();
        Vector3d local = new Vector3d();
        // At most 16 random columns; if every one misses, null is returned and the bolt is not
        // moved.
        for (int attempt = 0; attempt < 16; ++attempt) {
            // A random column within the ship's world-space box.
            double x = Mth.lerp(rng.nextDouble(), box.minX(), box.maxX());
            double z = Mth.lerp(rng.nextDouble(), box.minZ(), box.maxZ());
            // Half-block steps from half a block above the box to half a block below it, so no
            // block layer is stepped over.
            for (double y = box.maxY() + 0.5; y >= box.minY() - 0.5; y -= 0.5) {
                // Ship blocks are looked up in the ship's own space, so each world point is mapped
                // back through the pose first.
                pose.transformPositionInverse(world.set(x, y, z), local);
                BlockPos p = BlockPos.containing(local.x, local.y, local.z);
                // Unloaded positions count as empty.
                if (level.isLoaded(p) && level.getBlockState(p).blocksMotion()) {
                    // hit is in world space, half a block above the sampled point.
                    hit.set(x, y + 0.5, z);
                    return p;
                }
            }
        }
        return null;
    }

    private static void ignite(ServerLevel level, BlockPos struck) {
        // No fire when fire tick is off or the difficulty is peaceful or easy.
        if (!level.getGameRules().getBoolean(GameRules.RULE_DOFIRETICK)
                || level.getDifficulty() == Difficulty.PEACEFUL
                || level.getDifficulty() == Difficulty.EASY) {
            return;
        }
        BlockPos above = struck.above();
        // Fire goes only into air above the struck block, in the ship's block space, and only
        // where it can survive.
        if (level.getBlockState(above).isAir()) {
            BlockState fire = BaseFireBlock.getState(level, above);
            if (fire.canSurvive(level, above)) {
                level.setBlockAndUpdate(above, fire);
            }
        }
    }
}
