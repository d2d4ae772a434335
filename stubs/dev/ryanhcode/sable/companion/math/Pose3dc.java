package dev.ryanhcode.sable.companion.math;

import org.joml.Vector3d;

/** Stand-in for Sable's Pose3dc: where a ship's own block space sits in the world. */
public interface Pose3dc {

    /** Maps a world position into the ship's own block space, into {@code out}. */
    Vector3d transformPositionInverse(Vector3d world, Vector3d out);
}
