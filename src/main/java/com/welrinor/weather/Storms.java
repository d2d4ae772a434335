package com.welrinor.weather;

import com.welrinor.config.StormConfig;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Storm gating and queries: which dimensions have storms, and the rain/thunder
    level at any point. Server-side answers come from the storm manager and
    config, client-side ones from the last received payload. */
public final class Storms {

    /** Rain and thunder thresholds. */
    public static final float RAIN = 0.2f;
    /**
     * Thunder above this lets players sleep under a local storm, and serverThunder maps thunder at
     * this value to 0.9.
     */
    public static final float THUNDER = 0.5f;

    private Storms() {}

    public static void init(IEventBus modBus) {
        // optional() lets a connection go ahead when the other side does not register this
        // payload.
        modBus.addListener((final RegisterPayloadHandlersEvent event) -> event
                .registrar("1").optional()
                .playToClient(StormsPayload.TYPE, StormsPayload.CODEC,
                        (payload, context) -> receive(payload)));

        NeoForge.EVENT_BUS.addListener((final LevelTickEvent.Post event) -> {
            // Storms only advance in server levels where local() holds.
            if (event.getLevel() instanceof ServerLevel level && local(level)) {
                StormManager.get(level).tick(level);
            }
        });

        // Vanilla allows sleeping during a thunderstorm; do the same under a
        // local storm's thunder.
        NeoForge.EVENT_BUS.addListener((final CanPlayerSleepEvent event) -> {
            var level = event.getEntity().level();
            // Only the time-of-day refusal is lifted; other sleep problems stay in place.
            if (event.getProblem() != Player.BedSleepingProblem.NOT_POSSIBLE_NOW || !local(level))
                return;
            // The +0.5 offsets sample the centre of the bed's block column.
            if (thunderAt(level, event.getPos().getX() + 0.5, event.getPos().getZ() + 0.5) > THUNDER)
                event.setProblem(null);
        });

        // Lightning joining a server level may be moved onto a Sable ship.
        NeoForge.EVENT_BUS.addListener((final EntityJoinLevelEvent event) -> {
            if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof LightningBolt bolt)
                ShipStrikes.onStrike(level, bolt);
        });

        // Sync on join, dimension change and respawn.
        NeoForge.EVENT_BUS.addListener((final PlayerEvent.PlayerLoggedInEvent event) ->
                sendTo(event.getEntity()));
        NeoForge.EVENT_BUS.addListener((final PlayerEvent.PlayerChangedDimensionEvent event) ->
                sendTo(event.getEntity()));
        NeoForge.EVENT_BUS.addListener((final PlayerEvent.PlayerRespawnEvent event) ->
                sendTo(event.getEntity()));
    }

    /** Sends the storm list to server-side players only. */
    private static void sendTo(final Player player) {
        // Only server-side players can be sent a payload.
        if (player instanceof ServerPlayer p) StormManager.sendTo(p);
    }

    // ── gating ──

    public static boolean local(final Level level) {
        // Dimensions without weather never have storms, whatever the config says.
        if (!StormManager.hasWeather(level)) return false;
        // On the client, storms count only once a payload has arrived since the last clientReset.
        return level.isClientSide() ? clientActive : StormConfig.enabled();
    }

    // ── storm queries ──

    private static List<Storm> storms(final Level level) {
        // Any level that is not client-side is cast to ServerLevel.
        return level.isClientSide()
                ? clientStorms
                : StormManager.get((ServerLevel) level).storms();
    }

    private static double time(final Level level) {
        // Client queries use the time passed to setView, not the level's game time.
        return level.isClientSide() ? viewTime : level.getGameTime();
    }

    public static float rainAt(final Level level, final double x, final double z) {
        return rainAt(storms(level), x, z, time(level));
    }

    /** Whether height y is at or above the cloud top. */
    public static boolean aboveStorms(final Level level, final double y) {
        return y >= (level.isClientSide() ? clientCloudTop : StormConfig.cloudTop());
    }

    public static float thunderAt(final Level level, final double x, final double z) {
        return thunderAt(storms(level), x, z, time(level));
    }

    /** Strongest rain among the storms — they may overlap. */
    static float rainAt(final List<Storm> storms, final double x, final double z, final double time) {
        // An empty storm list gives 0, meaning clear.
        float rain = 0;
        for (final Storm s : storms) rain = Math.max(rain, s.rainAt(x, z, time));
        return rain;
    }

    static float thunderAt(final List<Storm> storms, final double x, final double z, final double time) {
        float thunder = 0;
        for (final Storm s : storms) thunder = Math.max(thunder, s.thunderAt(x, z, time));
        return thunder;
    }

    // ── client state ──

    private static volatile List<Storm> clientStorms = List.of();
    /**
     * These fields are volatile, so a write on one thread is visible to reads on another.
     */
    private static volatile boolean clientActive;
    private static volatile double viewX, viewY, viewZ, viewTime;
    /**
     * These defaults apply until setClientClouds is called.
     */
    private static volatile double clientCloudBase = 192;
    private static volatile double clientCloudTop = 576;

    private static void receive(final StormsPayload payload) {
        // The whole list reference is swapped, so readers see either the old list or the new one.
        clientStorms = payload.storms();
        clientActive = true;
    }

    /** Clears client state; the next payload re-syncs. */
    public static void clientReset() {
        // With clientActive false, local() returns false on the client until the next payload.
        clientStorms = List.of();
        clientActive = false;
    }

    public static void setView(final double x, final double y, final double z, final double time) {
        viewX = x;
        viewY = y;
        viewZ = z;
        viewTime = time;
    }

    public static void setClientClouds(final double base, final double top) {
        clientCloudBase = base;
        clientCloudTop = top;
    }

    /** 1 below the upper part of the cloud band, easing to 0 at its top. */
    private static float atViewHeight() {
        final double top = clientCloudTop;
        // With base 192 and top 576, from = 460.8; at viewY 518.4, t = 0.5, so the result is 0.5.
        final double from = top - 0.3 * (top - clientCloudBase);
        // The floor of 1 avoids dividing by zero when base equals top.
        final double t = Math.min(Math.max((viewY - from) / Math.max(top - from, 1), 0), 1);
        return (float) (1 - t * t * (3 - 2 * t));
    }

    // ── intensity carriers ──

    private static volatile float serverRain;
    private static volatile float serverThunder;

    /** Max rain and thunder over non-spectator players below the cloud top;
        no such player means clear. */
    static void updateServerWeather(final ServerLevel level) {
        final List<Storm> storms = storms(level);
        final double time = level.getGameTime();
        float rain = 0;
        float thunder = 0;
        for (final ServerPlayer p : level.players()) {
            if (p.isSpectator() || aboveStorms(level, p.getY())) continue;
            rain = Math.max(rain, rainAt(storms, p.getX(), p.getZ(), time));
            thunder = Math.max(thunder, thunderAt(storms, p.getX(), p.getZ(), time));
        }
        // With no counted players, both values stay at 0.
        serverRain = rain;
        // Thunder at THUNDER maps to 0.9, capped at 1.
        serverThunder = Math.min(thunder * 0.9f / THUNDER, 1f);
    }

    public static float serverRain() { return serverRain; }
    public static float serverThunder() { return serverThunder; }

    public static List<Storm> clientStorms() { return clientStorms; }
    public static boolean clientActive() { return clientActive; }

    /** Storm rain at the view column, scaled by height. */
    public static float clientRain() {
        return rainAt(clientStorms, viewX, viewZ, viewTime) * atViewHeight();
    }

    /** Storm thunder at the view column, scaled by height. */
    public static float clientThunder() {
        return thunderAt(clientStorms, viewX, viewZ, viewTime) * atViewHeight();
    }
}
