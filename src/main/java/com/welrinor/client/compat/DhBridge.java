/*
 * Distant Horizons' before-render event copies its projection and model-view matrices into shared
 * JOML matrices and sets drewThisFrame. fill then uses that flag to publish DH's depth texture,
 * depth conventions and the inverse view-projection into a View. endFrame clears the flag, so a
 * frame without a DH render leaves the view inactive. The texture probe is cached per texture id,
 * and hideOwnClouds remembers its last cloud setting so it skips repeated config writes.
 */
package com.welrinor.client.compat;

import com.welrinor.CreateSky;
import com.mojang.blaze3d.platform.GlStateManager;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.config.EDhApiDepthDirection;
import com.seibel.distanthorizons.api.enums.config.EDhApiDepthRange;
import com.seibel.distanthorizons.api.enums.config.EDhApiRenderingApi;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;
import com.seibel.distanthorizons.api.interfaces.render.IDhApiRenderProxy;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeRenderEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.api.objects.math.DhApiMat4f;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Talks to Distant Horizons through its public API, and only loaded when the mod is
 * present (see {@link DistantHorizons}).
 */
final class DhBridge {

   /**
    * isTexture2D binds the candidate texture on GL_TEXTURE0 + 7 to probe it.
    */
   private static final int CHECK_UNIT = 7;
   private static final Matrix4f projection = new Matrix4f();
   private static final Matrix4f modelView = new Matrix4f();
   private static boolean drewThisFrame;
   /**
    * Starts at -1, which matches no texture, because fill rejects ids of 0 or below; so the first
    * real id is always probed.
    */
   private static int checkedTexture = -1;
   private static boolean textureUsable;
   /**
    * Stays null until the first write, so the first hideOwnClouds call always reaches the config,
    * whatever its argument.
    */
   private static Boolean cloudsHidden;

   private DhBridge() {}

   static void init() {
      DhApi.events.bind(DhApiBeforeRenderEvent.class, new DhApiBeforeRenderEvent() {
         @Override
         public void beforeRender(DhApiCancelableEventParam<DhApiRenderParam> event) {
            DhApiRenderParam params = event.value;
            // Matrices are copied only when both are present; otherwise drewThisFrame keeps its
            // previous value.
            if (params != null && params.dhProjectionMatrix != null && params.dhModelViewMatrix != null) {
               toJoml(params.dhProjectionMatrix, projection);
               toJoml(params.dhModelViewMatrix, modelView);
               drewThisFrame = true;
            }
         }
      });
   }

   static String version() {
      return DhApi.getModVersion();
   }

   /**
    * Each early return leaves the view's active flag untouched.
    */
   static void fill(DistantHorizons.View view) {
      if (!drewThisFrame) {
         return;
      }
      IDhApiRenderProxy render = DhApi.Delayed.renderProxy;
      if (render == null) {
         return;
      }
      try {
         if (render.getRenderingApi() != EDhApiRenderingApi.OPEN_GL) {
            // The depth texture can only be read under OpenGL.
            return;
         }
         DhApiResult<Integer> depth = render.getDhDepthTextureGlId();
         // A failed result, a missing payload, or an id of 0 or below means there is nothing to
         // sample.
         if (depth == null || !depth.success || depth.payload == null || depth.payload <= 0) {
            return;
         }
         int texture = depth.payload;
         // The GL probe runs only when the id changes; its verdict is reused after that, so the
         // warning is logged once per id.
         if (texture != checkedTexture) {
            checkedTexture = texture;
            textureUsable = isTexture2D(texture);
            if (!textureUsable) {
               CreateSky.LOGGER.warn("Can't read Distant Horizons depth texture {}, skipping DH terrain", texture);
            }
         }
         if (!textureUsable) {
            return;
         }
         view.depthTexture = texture;
         view.reverseZ = render.getDepthDirection() == EDhApiDepthDirection.REVERSE_Z;
         view.zeroToOne = render.getDepthRange() == EDhApiDepthRange.ZERO_TO_POS_ONE;
      } catch (IllegalStateException notReady) {
         // Distant Horizons isn't ready to answer yet.
         return;
      }
      // Writes projection × modelView into invViewProj and inverts it there, leaving projection
      // itself unchanged; this runs only after the texture passed every check.
      projection.mul(modelView, view.invViewProj).invert();
      view.active = true;
   }

   static float renderDistance() {
      IDhApiConfig configs = DhApi.Delayed.configs;
      if (configs == null) {
         return 0f;
      }
      Boolean drawing = configs.graphics().renderingEnabled().getValue();
      Integer chunks = configs.graphics().chunkRenderDistance().getValue();
      // For example, a chunk distance of 256 with rendering on gives 4096 blocks; rendering off or
      // a null value gives 0.
      return drawing != null && drawing && chunks != null ? chunks * 16f : 0f;
   }

   static void endFrame() {
      drewThisFrame = false;
   }

   static void hideOwnClouds(boolean hide) {
      // Returns early when the requested state was already applied.
      if (cloudsHidden != null && cloudsHidden == hide) {
         return;
      }
      IDhApiConfig configs = DhApi.Delayed.configs;
      if (configs == null) {
         return;
      }
      IDhApiConfigValue<Boolean> clouds = configs.graphics().genericRendering().cloudRenderingEnabled();
      if (hide) {
         clouds.setValue(false, "createsky");
      } else {
         // Showing the clouds again clears the stored value rather than writing true.
         clouds.clearValue();
      }
      cloudsHidden = hide;
   }

   private static void toJoml(DhApiMat4f m, Matrix4f out) {
      // JOML's 16-float set takes values one column at a time, so each group keeps DH's second
      // index fixed while the first runs from 0 to 3.
      out.set(
            m.m00, m.m10, m.m20, m.m30,
            m.m01, m.m11, m.m21, m.m31,
            m.m02, m.m12, m.m22, m.m32,
            m.m03, m.m13, m.m23, m.m33);
   }

   /**
    * Whether the name is a texture that binds as 2D and has a width. The check binds it on a
    * spare texture unit and restores unit 0 with nothing bound afterwards.
    */
   private static boolean isTexture2D(int texture) {
      if (!GL11.glIsTexture(texture)) {
         return false;
      }
      clearErrors();
      GlStateManager._activeTexture(GL13.GL_TEXTURE0 + CHECK_UNIT);
      GlStateManager._bindTexture(texture);
      // The error check catches a bind that GL rejected, and a width above 0 at level 0 shows that
      // a 2D image is allocated.
      boolean ok = GL11.glGetError() == GL11.GL_NO_ERROR
            && GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH) > 0;
      GlStateManager._bindTexture(0);
      GlStateManager._activeTexture(GL13.GL_TEXTURE0);
      clearErrors();
      return ok;
   }

   /** Drains pending GL errors, giving up after a few. */
   private static void clearErrors() {
      // Stops after 16 reads, so a context that keeps reporting errors cannot hold the loop.
      for (int i = 0; i < 16 && GL11.glGetError() != GL11.GL_NO_ERROR; i++) {
      }
   }

}
