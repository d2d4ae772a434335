/*
 * Hooks the client side of the sky and storms into the game's event buses. It registers the config
 * screen, sends two level render stages to SkyRenderer, resets sky and storm state on logout,
 * drives StormFlashes from client ticks and lightning spawns, gives Storms the view each frame,
 * and reloads SkyRenderer with resources. CreateSky calls init from its constructor, only on the
 * client.
 */
package com.welrinor.client;

import com.welrinor.client.compat.DistantHorizons;
import com.welrinor.weather.Storms;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Client-only setup: the config screen, the render hooks and the client event listeners.
 */
public final class CreateSkyClient {

    private CreateSkyClient() {}

    public static void init(IEventBus modBus, ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);

        // The sky renders at two level render stages.
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent e) -> {
            // Every other render stage is ignored.
            if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) SkyRenderer.beforeTranslucent(e);
            else if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) SkyRenderer.afterLevel(e);
        });

        // Drop the cached sky and storm state when leaving a world.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            SkyRenderer.reset();
            Storms.clientReset();
        });

        // Post runs after the tick's game logic, so flashes advance once per client tick.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> StormFlashes.tick(Minecraft.getInstance()));
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
            // Only bolts joining a client level count, so the same event fired for server levels
            // makes no flash.
            if (e.getLevel() instanceof ClientLevel cl && e.getEntity() instanceof LightningBolt b) {
                StormFlashes.bolt(cl, b.getX(), b.getZ());
            }
        });

        // Give the storms the camera position and the game time every frame.
        NeoForge.EVENT_BUS.addListener((RenderFrameEvent.Pre e) -> {
            Minecraft mc = Minecraft.getInstance();
            // With no level loaded, as in menus, Storms gets no view update.
            if (mc.level != null) {
                Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
                // The time is game ticks plus the partial tick, so a frame a quarter of the way
                // through tick 1200 gives 1200.25 and storm motion stays smooth between ticks.
                Storms.setView(cam.x, cam.y, cam.z, mc.level.getGameTime()
                        + e.getPartialTick().getGameTimeDeltaPartialTick(false));
            }
        });

        // The cast makes the method reference a ResourceManagerReloadListener, so
        // SkyRenderer.reload runs on every resource reload.
        modBus.addListener((RegisterClientReloadListenersEvent e) -> e.registerReloadListener((ResourceManagerReloadListener) SkyRenderer::reload));

        DistantHorizons.init();
    }
}
