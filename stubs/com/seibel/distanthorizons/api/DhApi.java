package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.enums.config.EDhApiDepthDirection;
import com.seibel.distanthorizons.api.enums.config.EDhApiDepthRange;
import com.seibel.distanthorizons.api.enums.config.EDhApiRenderingApi;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;
import com.seibel.distanthorizons.api.interfaces.config.client.IDhApiGenericRenderingConfig;
import com.seibel.distanthorizons.api.interfaces.config.client.IDhApiGraphicsConfig;
import com.seibel.distanthorizons.api.interfaces.render.IDhApiRenderProxy;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeRenderEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.api.objects.math.DhApiMat4f;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4fc;

import static org.lwjgl.opengl.GL30.*;

/**
 * Stand-in for Distant Horizons' DhApi: its events, render proxy and settings. No LOD terrain is
 * loaded, so each frame's depth is the far value everywhere.
 */
public final class DhApi {

    public static final Events events = new Events();

    /** The settings; the host sets the user's values. */
    public static final Configs CONFIGS = new Configs();

    private static final Render RENDER = new Render();

    private DhApi() {
    }

    /** Filled once Distant Horizons has started. */
    public static final class Delayed {
        public static volatile IDhApiRenderProxy renderProxy;
        public static volatile IDhApiConfig configs;
    }

    public static String getModVersion() { return "2.3.0-stand-in"; }

    /** Host hook: Distant Horizons has started, so its render proxy and settings are reachable. */
    public static void install() {
        Delayed.renderProxy = RENDER;
        Delayed.configs = CONFIGS;
    }

    /** Host hook, on the GL thread: fires the before-render event, then fills the frame-sized depth texture. */
    public static void renderFrame(Matrix4fc projection, Matrix4fc modelView, int width, int height) {
        // With rendering switched off Distant Horizons neither renders nor fires the event.
        if (!CONFIGS.renderingEnabled.getValue()) {
            return;
        }
        DhApiRenderParam param = new DhApiRenderParam(mat(projection), mat(modelView));
        for (Object handler : events.bound.getOrDefault(DhApiBeforeRenderEvent.class, List.of())) {
            ((DhApiBeforeRenderEvent) handler).beforeRender(new DhApiCancelableEventParam<>(param));
        }
        RENDER.draw(width, height);
    }

    /** JOML names an element by column then row; Distant Horizons by row then column. */
    private static DhApiMat4f mat(Matrix4fc m) {
        DhApiMat4f d = new DhApiMat4f();
        d.m00 = m.m00(); d.m01 = m.m10(); d.m02 = m.m20(); d.m03 = m.m30();
        d.m10 = m.m01(); d.m11 = m.m11(); d.m12 = m.m21(); d.m13 = m.m31();
        d.m20 = m.m02(); d.m21 = m.m12(); d.m22 = m.m22(); d.m23 = m.m32();
        d.m30 = m.m03(); d.m31 = m.m13(); d.m32 = m.m23(); d.m33 = m.m33();
        return d;
    }

    public static final class Events {
        private final Map<Class<?>, List<Object>> bound = new HashMap<>();

        public <T> void bind(Class<T> event, T handler) { bound.computeIfAbsent(event, k -> new ArrayList<>()).add(handler); }
    }

    /** A setting: the user's value, and an override another mod may set over it. */
    public static final class ConfigValue<T> implements IDhApiConfigValue<T> {
        private volatile T user;
        private volatile T override;

        ConfigValue(T user) {
            this.user = user;
        }

        public T getValue() {
            T set = override;
            return set != null ? set : user;
        }

        public void setValue(T value, String owner) { override = value; }
        public void clearValue() { override = null; }

        /** Host hook: the value the user picked in Distant Horizons' own settings. */
        public void setUserValue(T value) { user = value; }
    }

    public static final class Configs implements IDhApiConfig, IDhApiGraphicsConfig {
        public final ConfigValue<Boolean> renderingEnabled = new ConfigValue<>(true);
        public final ConfigValue<Integer> chunkRenderDistance = new ConfigValue<>(128);
        public final ConfigValue<Boolean> cloudRenderingEnabled = new ConfigValue<>(true);

        public IDhApiGraphicsConfig graphics() { return this; }
        public IDhApiConfigValue<Boolean> renderingEnabled() { return renderingEnabled; }
        public IDhApiConfigValue<Integer> chunkRenderDistance() { return chunkRenderDistance; }
        public IDhApiGenericRenderingConfig genericRendering() { return () -> cloudRenderingEnabled; }
    }

    /** Renders with OpenGL into its own depth texture, in GL's default depth convention. */
    private static final class Render implements IDhApiRenderProxy {
        private int texture;
        private int framebuffer, width, height;

        public EDhApiRenderingApi getRenderingApi() { return EDhApiRenderingApi.OPEN_GL; }
        public EDhApiDepthDirection getDepthDirection() { return EDhApiDepthDirection.NORMAL; }
        public EDhApiDepthRange getDepthRange() { return EDhApiDepthRange.NEG_ONE_TO_POS_ONE; }

        public DhApiResult<Integer> getDhDepthTextureGlId() {
            int name = texture;
            return name != 0 ? new DhApiResult<>(true, "", name)
                    : new DhApiResult<>(false, "Distant Horizons hasn't rendered yet", null);
        }

        /** Clears the depth texture to the far value through its framebuffer, restoring the GL state it touches. */
        void draw(int w, int h) {
            int drawFb = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
            int readFb = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
            if (texture == 0 || w != width || h != height) {
                int boundTexture = glGetInteger(GL_TEXTURE_BINDING_2D);
                if (texture == 0) {
                    framebuffer = glGenFramebuffers();
                }
                int name = texture != 0 ? texture : glGenTextures();
                glBindTexture(GL_TEXTURE_2D, name);
                glTexImage2D(GL_TEXTURE_2D, 0, GL_DEPTH_COMPONENT32F, w, h, 0,
                        GL_DEPTH_COMPONENT, GL_FLOAT, (ByteBuffer) null);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
                glBindTexture(GL_TEXTURE_2D, boundTexture);
                glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
                glFramebufferTexture2D(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_TEXTURE_2D, name, 0);
                glDrawBuffer(GL_NONE);
                glReadBuffer(GL_NONE);
                texture = name;
                width = w;
                height = h;
            }
            // Clearing ignores the viewport but obeys the depth mask and the scissor test.
            boolean depthMask = glGetBoolean(GL_DEPTH_WRITEMASK);
            boolean scissor = glIsEnabled(GL_SCISSOR_TEST);
            glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
            glDepthMask(true);
            glDisable(GL_SCISSOR_TEST);
            glClearBufferfv(GL_DEPTH, 0, new float[] {1f});
            // Put back what the game's state tracking expects.
            if (scissor) {
                glEnable(GL_SCISSOR_TEST);
            }
            glDepthMask(depthMask);
            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, drawFb);
            glBindFramebuffer(GL_READ_FRAMEBUFFER, readFb);
        }
    }
}
