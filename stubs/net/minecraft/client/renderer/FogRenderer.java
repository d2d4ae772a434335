// Stand-in for Minecraft's FogRenderer: the fog colour (the sky's at the camera, blue under water)
// and the fog distances, handed to the render system.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

public final class FogRenderer {
    public static float fogRed, fogGreen, fogBlue;

    private FogRenderer() {}

    public static void setupColor(Camera camera, float partialTick, ClientLevel level) {
        Vec3 sky = camera.getFluidInCamera() == FogType.WATER ? new Vec3(0.05, 0.15, 0.5)
                : level.getSkyColor(camera.getPosition(), partialTick);
        fogRed = (float) sky.x;
        fogGreen = (float) sky.y;
        fogBlue = (float) sky.z;
    }

    /** Fog ends at the render distance and starts a tenth of it (4 to 64 blocks) before. */
    public static void setupFog(float renderDistance) {
        RenderSystem.setShaderFogStart(renderDistance - Math.max(4F, Math.min(64F, renderDistance / 10F)));
        RenderSystem.setShaderFogEnd(renderDistance);
    }

    public static void levelFogColor() {
        RenderSystem.setShaderFogColor(fogRed, fogGreen, fogBlue);
    }
}
