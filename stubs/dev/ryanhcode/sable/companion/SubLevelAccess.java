package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;

/** Stand-in for Sable's SubLevelAccess: a ship, as seen from the level it sails in. */
public interface SubLevelAccess {

    /** The ship's box in world space. */
    BoundingBox3dc boundingBox();

    /** Where the ship's own block space sits in the world. */
    Pose3dc logicalPose();
}
