// Stand-in for Minecraft's Vec3: an immutable double vector.
package net.minecraft.world.phys;

public class Vec3 {
    public final double x, y, z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 normalize() {
        double l = Math.sqrt(x * x + y * y + z * z);
        return l < 1.0E-4 ? new Vec3(0, 0, 0) : new Vec3(x / l, y / l, z / l);
    }

    public Vec3 scale(double s) { return new Vec3(x * s, y * s, z * s); }
}
