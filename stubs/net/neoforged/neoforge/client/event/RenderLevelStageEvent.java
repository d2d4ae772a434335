// Stand-in for NeoForge's RenderLevelStageEvent: posted at fixed points of the level render.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.LevelRenderer;
import net.neoforged.bus.api.Event;

import org.joml.Matrix4f;

public final class RenderLevelStageEvent extends Event {
    /**
     * Only two stages are defined in this stub, where NeoForge's Stage holds many more, such as
     * ones for the sky and for each block layer.
     */
    public enum Stage { AFTER_BLOCK_ENTITIES, AFTER_LEVEL }

    private final Stage stage;
    private final LevelRenderer levelRenderer;
    private final Matrix4f modelView;
    private final Matrix4f projection;
    private final DeltaTracker partialTick;
    private final Camera camera;

    public RenderLevelStageEvent(Stage stage, LevelRenderer levelRenderer, Matrix4f modelView, Matrix4f projection,
            DeltaTracker partialTick, Camera camera) {
        this.stage = stage;
        this.levelRenderer = levelRenderer;
        this.modelView = modelView;
        this.projection = projection;
        this.partialTick = partialTick;
        this.camera = camera;
    }

    public Stage getStage() { return stage; }
    public LevelRenderer getLevelRenderer() { return levelRenderer; }
    public Matrix4f getModelViewMatrix() { return modelView; }
    public Matrix4f getProjectionMatrix() { return projection; }
    public DeltaTracker getPartialTick() { return partialTick; }
    public Camera getCamera() { return camera; }
}
