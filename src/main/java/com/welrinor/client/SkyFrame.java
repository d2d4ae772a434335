package com.welrinor.client;

import com.welrinor.config.SkySettings;
import com.welrinor.weather.Storm;
import com.welrinor.weather.Storms;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Per-frame sky state: camera matrices, cloud parameters, lighting colours,
 * fog, nearby storms and lightning flashes. Rebuilt by {@link #compute} and
 * read by the sky and cloud shaders.
 */
final class SkyFrame {

    /** Camera position for this frame. */
    double camX, camY, camZ;

    /** Wind-drifted camera XZ: the clouds scroll with the wind. */
    double camCloudX, camCloudZ;

    /** Altitude of the cloud deck. */
    float cloudBase;
    /** Latest cloud base, shared with code that has no frame at hand. */
    static volatile float cloudBaseNow = 192.0F;
    /** Clouds seed. */
    int seed;
    /** Height of the cloud shapes. */
    float shapeHeight;
    /** Global cover 0..1 (rain and thunder push it up). */
    float coverage;
    /** Slowly advancing time that evolves the cloud shapes. */
    float evolutionTime;
    /** How fast cloud light fades with path length. */
    float absorption;

    /** Unit vector toward the lighting source: the sun by day, the moon by night. */
    final Vector3f lightDir = new Vector3f(0f, 1f, 0f);

    /** {@link #lightDir} with its height floored slightly above the horizon. */
    final Vector3f bakeDir = new Vector3f(0f, 1f, 0f);

    /** Direction used for cloud shadows. */
    final Vector3f shadowDir = new Vector3f(0f, 1f, 0f);

    /** Direct sun/moon light colour. */
    final Vector3f litColor = new Vector3f();

    /** Fade of the direct light as its source rises or sets. */
    float litFade;

    /** Ambient light on the lighter side of the clouds. */
    final Vector3f shadeLight = new Vector3f();
    /** Ambient light on the deep, shaded side of the clouds. */
    final Vector3f shadeDeep = new Vector3f();

    /** Fog colour, blended toward the shader-pack horizon. */
    final Vector3f fogColor = new Vector3f();
    /** Light shaft tint. */
    final Vector3f shaftColor = new Vector3f();
    /** Rain tint. */
    final Vector3f rainColor = new Vector3f();
    /** Shade colour of storm masses. */
    final Vector3f stormShade = new Vector3f();
    /** Cloud shadow tint: 1 where no shadow is cast. */
    final Vector3f shadowColor = new Vector3f(1f, 1f, 1f);

    /** Shader-pack sky colour, used when {@link #shaderSkyKnown}. */
    final Vector3f shaderSky = new Vector3f();
    /** Shader-pack horizon colour, used when {@link #shaderHorizonKnown}. */
    final Vector3f shaderHorizon = new Vector3f();
    boolean shaderSkyKnown, shaderHorizonKnown;

    /** Whether cloud shadows are drawn this frame. */
    boolean shadows;

    /** Haze density, reduced when the camera is under cover. */
    float hazeDensity;
    /** Linear fog start/end taken from the render system. */
    float fogStart, fogEnd;

    private float cameraOpen = 1f;

    /** Nearest storms kept, nearest first. */
    static final int MAX_STORMS = 8;
    private static final int STRIDE = 4;

    /** x, y = camera-relative storm centre (x, z), z = radius, w = strength. */
    final float[] storms = new float[MAX_STORMS * STRIDE];
    /** x = thunder, y = phase 1, z = phase 2, w unused. */
    final float[] stormInfo = new float[MAX_STORMS * STRIDE];
    int stormCount;
    /** Edge distance of each kept storm, nearest first. */
    private final double[] stormDistance = new double[MAX_STORMS];

    /** x, y, z = camera-relative source, w = brightness. */
    final float[] flashes = new float[StormFlashes.MAX_FLASHES * STRIDE];
    int flashCount;
    final Vector3f flashColor = new Vector3f(0.86f, 0.9f, 1.0f).mul(1.8f);

    /** Rebuilds the frame state from the level, settings and camera. */
    void compute(
        ClientLevel level,
        SkySettings s,
        Matrix4f view,
        Matrix4f projection,
        float partialTick,
        double camX,
        double camY,
        double camZ
    ) {
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;

        // Projection times view maps world to clip space. The inverse carries clip-space points
        // back into world space.
        viewProj.set(projection).mul(view);
        viewProj.invert(invViewProj);

        // Wind drift moves the cloud-space camera along the wind direction.
        double time = (level.getGameTime() + partialTick) / 20.0;
        // Game time is in ticks, so dividing by 20 gives seconds. windDirection is in degrees.
        double angle = Math.toRadians(s.windDirection);
        double speed = time * s.windSpeed;
        // A direction of 0 drifts the cloud-space camera toward +Z and 90 toward −X, scaled by
        // elapsed seconds times windSpeed.
        camCloudX = camX - speed * Math.sin(angle);
        camCloudZ = camZ + speed * Math.cos(angle);

        // The 2^20 wrap keeps the float small enough to hold fractional steps. At that point the
        // value drops back to 0.
        evolutionTime = (float) ((time * s.evolution * 2.0) % 1_048_576.0);
        cloudBase = s.cloudHeight;
        // The static copy lets StormFlashes place flashes at the current deck height without a
        // frame.
        cloudBaseNow = cloudBase;
        seed = s.seed;
        shapeHeight = s.shapeHeight();
        Storms.setClientClouds(cloudBase, cloudBase + shapeHeight);

        float rain = level.getRainLevel(partialTick);
        float thunder = level.getThunderLevel(partialTick);
        boolean localWeather = Storms.local(level);
        // Under local weather the storms carry the extra cover; otherwise rain and thunder raise it globally.
        coverage =
            localWeather
                ? (float) s.coverage
                : (float) Mth.clamp(
                      Mth.lerp(rain, s.coverage, s.rainCoverage) + thunder * 0.08,
                      0.0,
                      1.0
                  );

        // gatherStorms reads the camX/camZ fields, so it must run after they are assigned above.
        gatherStorms(localWeather ? Storms.clientStorms() : List.of(), level.getGameTime() + (double) partialTick);

        flashCount = localWeather
            ? StormFlashes.fill(flashes, camX, camY, camZ, level.getGameTime() + (double) partialTick)
            : 0;

        absorption = (float) (0.12 * s.lightAbsorption);

        // A timeOfDay of 0 gives sun (0, 1, 0), straight up. A value of 0.25 puts it on the
        // horizon at −X.
        float t = level.getTimeOfDay(partialTick) * (float) (Math.PI * 2.0);
        Vector3f sun = new Vector3f(-Mth.sin(t), Mth.cos(t), 0f);
        // Sun and moon fades leave a gap: both are 0 for sun.y between −0.06 and −0.06 inclusive
        // of the switch below. The change from sun to moon at −0.06 therefore happens while the
        // direct light is dark.
        float sunUp = smoothstep(-0.06f, 0.08f, sun.y);
        float moonUp = smoothstep(0.06f, 0.20f, -sun.y);
        // Daylight is 0.5 at the horizon and reaches 1 at sun.y ≥ 0.25 and 0 at ≤ −0.25.
        float day = daylight(sun.y);

        // Low-sun reddening for the lit colour.
        float warm = 1f - smoothstep(0f, 0.5f, Math.max(sun.y, 0f));
        // Squaring confines the reddening to a low sun. At sun.y 0.25, smoothstep gives 0.5, so
        // warm is 0.5 and then 0.25.
        warm *= warm;

        // Vanilla's cloud colour divided by daylight gives the tint hue.
        Vec3 vanillaCloud = level.getCloudColor(partialTick);
        // The divisor never goes below 0.1 (0.15 for blue), so night cloud colours are boosted,
        // never divided by zero.
        float tintR = (float) vanillaCloud.x / (0.1f + 0.9f * day);
        float tintG = (float) vanillaCloud.y / (0.1f + 0.9f * day);
        float tintB = (float) vanillaCloud.z / (0.15f + 0.85f * day);

        // Shader-pack sky and horizon colours take over toward dusk and night.
        float dusk = 1f - smoothstep(-0.05f, 0.25f, sun.y);
        // The pack colours are weighted in only when a pack reported them, and only toward dusk.
        float packSky = shaderSkyKnown ? dusk : 0f;
        float packHorizon = shaderHorizonKnown ? dusk : 0f;

        // Night dimming is withheld in proportion to how much the pack sky colour takes over.
        float night = smoothstep(0f, 0.25f, -sun.y) * (1f - packSky);
        float bright = (float) (s.brightness * Mth.lerp(night, 1.0, s.nightBrightness));

        // The sun lights the clouds by day, the moon by night.
        if (sun.y > -0.06f) {
            this.lightDir.set(sun);
            this.litColor.set(1f, Mth.lerp(warm, 1f, 0.68f), Mth.lerp(warm, 1f, 0.42f));
            this.litFade = sunUp;
        } else {
            this.lightDir.set(sun).negate();
            // The brightness floor of 0.25 keeps a dark moon phase from removing moonlight
            // entirely.
            float moonBoost = Math.max(level.getMoonBrightness(), 0.25f);
            this.litColor.set(0.34f, 0.38f, 0.50f).mul(moonBoost);
            this.litFade = moonUp;
        }
        this.litColor.mul(tintR, tintG, tintB);

        // Keep the light direction slightly above the horizon.
        this.bakeDir.set(lightDir.x, Math.max(lightDir.y, 0.09f), lightDir.z).normalize();
        this.shadowDir.set(bakeDir);

        Vec3 vanillaSky = level.getSkyColor(new Vec3(camX, camY, camZ), partialTick);
        float cloudR = (float) vanillaCloud.x;
        float cloudG = (float) vanillaCloud.y;
        float cloudB = (float) vanillaCloud.z;
        float skyR = Mth.lerp(packSky, (float) vanillaSky.x, shaderSky.x);
        float skyG = Mth.lerp(packSky, (float) vanillaSky.y, shaderSky.y);
        float skyB = Mth.lerp(packSky, (float) vanillaSky.z, shaderSky.z);

        // Ambient: sky colour blended toward vanilla's cloud colour.
        float clear = day * (1f - rain);
        // The lit side takes 52% of the cloud colour and the deep side 27%, so the deep side keeps
        // more sky hue. Clear daylight adds a slight green lift.
        shadeLight.set(
            Mth.lerp(0.52f, skyR, cloudR),
            Mth.lerp(0.52f, skyG, cloudG) + 0.05f * clear,
            Mth.lerp(0.52f, skyB, cloudB)
        );
        shadeDeep.set(
            Mth.lerp(0.27f, skyR, cloudR),
            Mth.lerp(0.27f, skyG, cloudG) + 0.07f * clear,
            Mth.lerp(0.27f, skyB, cloudB)
        );

        // Moonlight joins the ambient at night.
        float moonFill = smoothstep(0f, 0.25f, -sun.y) * (1f - packSky) * Math.max(level.getMoonBrightness(), 0.25f);
        if (moonFill > 0f) {
            float r = 0.34f * tintR * moonFill;
            float g = 0.38f * tintG * moonFill;
            float b = 0.50f * tintB * moonFill;
            // Max raises each channel only up to the moonlight level and never darkens the daytime
            // ambient.
            shadeLight.max(new Vector3f(r, g, b).mul(0.50f));
            shadeDeep.max(new Vector3f(r, g, b).mul(0.32f));
        }

        // Rain darkens the ambient.
        shadeLight.mul(1f - 0.20f * rain);
        shadeDeep.mul(1f - 0.38f * rain);

        // Rain pulls the direct light toward the ambient tone.
        litColor.lerp(shadeLight, rain);
        // Sunset warmth on the ambient too.
        float rose = warm * sunUp;
        shadeLight.mul(Mth.lerp(rose, 1f, 1.12f), Mth.lerp(rose, 1f, 0.88f), Mth.lerp(rose, 1f, 0.98f));
        shadeDeep.mul(Mth.lerp(rose, 1f, 1.10f), Mth.lerp(rose, 1f, 0.80f), Mth.lerp(rose, 1f, 0.98f));

        // Brightness is applied last so every blend above works on unscaled colours. stormShade
        // and rainColor inherit the scaled values.
        litColor.mul(bright);
        shadeLight.mul(bright);
        shadeDeep.mul(bright);

        // Fog colour from vanilla, blended toward the pack horizon.
        FogRenderer.levelFogColor();
        float[] fogRgb = RenderSystem.getShaderFogColor();
        fogColor.set(fogRgb[0], fogRgb[1], fogRgb[2]).lerp(shaderHorizon, packHorizon);
        fogStart = RenderSystem.getShaderFogStart();
        // End is kept at least 1 block past start so fog ramps never divide by zero or run
        // backwards.
        fogEnd = Math.max(RenderSystem.getShaderFogEnd(), fogStart + 1f);

        stormShade.set(shadeDeep).mul(Mth.lerp(rain, 0.42f, 0.85f));
        rainColor.set(fogColor).lerp(shadeDeep, 0.30f).mul(Mth.lerp(rain, 0.50f, 0.90f));

        // Sky light at the camera, eased over time; thins the haze under cover.
        float openNow = level.getBrightness(LightLayer.SKY, BlockPos.containing(camX, camY, camZ)) / 15f;
        // The camera cover moves 4% of the gap per frame. After about 17 frames, half of a step
        // change has passed.
        cameraOpen += (openNow - cameraOpen) * 0.04f;

        // Moon shafts get half strength.
        shaftColor.set(litColor).mul(litFade * (float) (0.45 * s.shaftStrength) * (sun.y > -0.06f ? 1f : 0.5f));

        // Squaring thins haze faster under partial cover: openness 0.5 gives a quarter of the
        // density.
        hazeDensity = (float) (0.0018 * s.haze * (1.0 + rain * 0.5)) * cameraOpen * cameraOpen;

        // Cloud shadows fade with a low light source, at night and in rain.
        float lowSun = smoothstep(0.03f, 0.20f, lightDir.y);
        float strength =
            (float) s.shadowStrength *
            lowSun *
            (sun.y > -0.06f ? 1f : 0.30f) *
            (1f - 0.85f * rain);
        // Strength drops to 0 when the light source is at or below 0.03 height. Full rain still
        // leaves 15%.
        shadows = s.cloudShadows && strength > 0f;

        // With strength 0 the tint is white. Red is shadowed most and blue least.
        shadowColor.set(1f - strength, 1f - strength * 0.92f, 1f - strength * 0.75f);
    }

    final Matrix4f viewProj = new Matrix4f();
    final Matrix4f invViewProj = new Matrix4f();

    /**
     * Keeps the {@link #MAX_STORMS} active storms whose edges are nearest the
     * camera, sorted by insertion.
     */
    private void gatherStorms(List<Storm> all, double time) {
        // Entries past stormCount keep stale data and are never read.
        stormCount = 0;
        for (Storm st : all) {
            float strength = st.strength(time);
            if (strength <= 0f) continue;
            double dx = st.centerX(time) - camX;
            double dz = st.centerZ(time) - camZ;
            // Distance is to the storm's edge, so it is negative when the camera is inside.
            double distance = Math.sqrt(dx * dx + dz * dz) - st.radius();
            // When full, a nearer storm replaces the farthest one.
            int at = stormCount;
            // The arrays stay sorted by ascending edge distance. When full, the farthest slot is
            // overwritten and then moved up.
            if (stormCount == MAX_STORMS) {
                if (distance >= stormDistance[MAX_STORMS - 1]) continue;
                at = MAX_STORMS - 1;
            } else {
                stormCount++;
            }
            // Strict > keeps earlier storms ahead of later ones at equal distance.
            while (at > 0 && stormDistance[at - 1] > distance) {
                stormDistance[at] = stormDistance[at - 1];
                System.arraycopy(storms,   (at - 1) * STRIDE, storms,   at * STRIDE, STRIDE);
                System.arraycopy(stormInfo, (at - 1) * STRIDE, stormInfo, at * STRIDE, STRIDE);
                at--;
            }
            stormDistance[at] = distance;
            storms[at * STRIDE    ] = (float) dx;
            storms[at * STRIDE + 1] = (float) dz;
            storms[at * STRIDE + 2] = st.radius();
            storms[at * STRIDE + 3] = strength;
            stormInfo[at * STRIDE    ] = st.thunder();
            stormInfo[at * STRIDE + 1] = st.phase(1);
            stormInfo[at * STRIDE + 2] = st.phase(2);
            stormInfo[at * STRIDE + 3] = 0f;
        }
    }

    private static float daylight(float sunY) {
        return Mth.clamp(sunY * 2.0f + 0.5f, 0f, 1f);
    }

    /**
     * edge0 and edge1 must differ. Example: smoothstep(0, 1, 0.5) = 0.5.
     */
    static float smoothstep(float edge0, float edge1, float x) {
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }
}
