// Stand-in for Minecraft's Camera: the eye of the camera entity, its turn, and the fluid it is in.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);
    private Entity entity;
    private FogType fluid = FogType.NONE;
    /** Turn in degrees: yaw 0 faces +z, a negative pitch looks up. */
    public float yaw, pitch;

    public void setup(Level level, Entity entity) {
        this.entity = entity;
        position = new Vec3(entity.getX(), entity.getY() + 1.62, entity.getZ());
        fluid = level.getBlockState(BlockPos.containing(position.x, position.y, position.z)).getFluidState().isEmpty()
                ? FogType.NONE : FogType.WATER;
    }

    /** The view rotation; positions are drawn relative to the camera, as in the game. */
    public Matrix4f viewMatrix() {
        return new Matrix4f().rotateX((float) Math.toRadians(pitch)).rotateY((float) Math.toRadians(yaw + 180.0));
    }

    public Vec3 getPosition() { return position; }
    public Entity getEntity() { return entity; }
    public FogType getFluidInCamera() { return fluid; }
}
