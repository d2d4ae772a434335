package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Stand-in for Sable's Pose3d: world = orientation * ship position + position. */
public record Pose3d(Vector3dc position, Quaterniondc orientation) implements Pose3dc {

    /** Maps a position in the ship's own block space into the world, into {@code out}. */
    public Vector3d transformPosition(Vector3dc local, Vector3d out) {
        return orientation.transform(local, out).add(position);
    }

    @Override
    public Vector3d transformPositionInverse(Vector3d world, Vector3d out) {
        return orientation.transformInverse(world.sub(position, out));
    }
}
