package dev.ryanhcode.sable.companion.math;

/** Stand-in for Sable's BoundingBox3d: an axis-aligned box. */
public record BoundingBox3d(double minX, double minY, double minZ, double maxX, double maxY, double maxZ)
        implements BoundingBox3dc {
}
