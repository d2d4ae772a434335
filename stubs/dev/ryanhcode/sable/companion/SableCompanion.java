package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

import org.joml.Vector3d;

/**
 * Stand-in for Sable's companion API: the ships (sub-levels) in each level. A ship's blocks sit in
 * the level at its own block-space positions; its pose places them in the world.
 */
public final class SableCompanion {

    public static final SableCompanion INSTANCE = new SableCompanion();

    private final Map<Level, List<SubLevelAccess>> ships = new WeakHashMap<>();

    private SableCompanion() {
    }

    /** The level's ships whose world box touches {@code box}. */
    public synchronized Iterable<SubLevelAccess> getAllIntersecting(Level level, BoundingBox3dc box) {
        return ships.getOrDefault(level, List.of()).stream().filter(ship -> {
            BoundingBox3dc b = ship.boundingBox();
            return b.minX() <= box.maxX() && b.maxX() >= box.minX()
                    && b.minY() <= box.maxY() && b.maxY() >= box.minY()
                    && b.minZ() <= box.maxZ() && b.maxZ() >= box.minZ();
        }).toList();
    }

    /** Host hook: a ship whose blocks fill {@code blocks} in its own space, placed in the world by the pose. */
    public synchronized SubLevelAccess addShip(Level level, BoundingBox3dc blocks, Pose3d pose) {
        Vector3d min = new Vector3d(Double.MAX_VALUE), max = new Vector3d(-Double.MAX_VALUE), corner = new Vector3d();
        for (int i = 0; i < 8; i++) {
            corner.set((i & 1) == 0 ? blocks.minX() : blocks.maxX(), (i & 2) == 0 ? blocks.minY() : blocks.maxY(),
                    (i & 4) == 0 ? blocks.minZ() : blocks.maxZ());
            pose.transformPosition(corner, corner);
            min.min(corner);
            max.max(corner);
        }
        SubLevelAccess ship = new Ship(new BoundingBox3d(min.x, min.y, min.z, max.x, max.y, max.z), pose);
        ships.computeIfAbsent(level, k -> new ArrayList<>()).add(ship);
        return ship;
    }

    private record Ship(BoundingBox3dc boundingBox, Pose3dc logicalPose) implements SubLevelAccess {
    }
}
