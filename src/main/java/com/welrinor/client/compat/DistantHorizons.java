package com.welrinor.client.compat;

import com.welrinor.CreateSky;

import net.neoforged.fml.ModList;

import org.joml.Matrix4f;

/**
 * Optional integration with Distant Horizons: its depth texture and matrices let the clouds
 * be drawn correctly against Distant Horizons' far terrain. Any failure turns the compat off.
 */
public final class DistantHorizons {

   public static final class View {
      public boolean active;
      public int depthTexture;
      public boolean reverseZ;
      public boolean zeroToOne;
      public final Matrix4f invViewProj = new Matrix4f();
   }

   /**
    * One shared instance, refilled by every view() call, so its fields only hold for the current
    * frame.
    */
   static final View VIEW = new View();

   /**
    * Checked once. DhBridge is only touched while this is true, so Distant Horizons' classes are
    * never loaded without the mod.
    */
   private static final boolean INSTALLED = ModList.get().isLoaded("distanthorizons");
   /**
    * Only ever goes from true to false. After a failure the compat stays off until restart.
    */
   static boolean working = INSTALLED;

   private DistantHorizons() {
   }

   public static boolean installed() {
      return INSTALLED;
   }

   /** Hooks into Distant Horizons. */
   public static void init() {
      if (!working) {
         return;
      }
      try {
         DhBridge.init();
         CreateSky.LOGGER.info("Distant Horizons {} found, enabling compat", DhBridge.version());
      } catch (Throwable t) {
         disable("hook into", t);
      }
   }

   /**
    * This fills the {@link View}, if Distant Horizons is working and rendered this frame.
    * 
    * Otherwise the returned view is not {@code active}.
    */
   public static View view() {
      // Cleared first so a frame where Distant Horizons didn't render never reuses the last
      // frame's view.
      VIEW.active = false;
      if (working) {
         try {
            DhBridge.fill(VIEW);
         } catch (Throwable t) {
            // A failure partway through filling may leave other fields set. Keeping active false
            // makes them ignored.
            VIEW.active = false;
            disable("read depth from", t);
         }
      }
      return VIEW;
   }

   /**
    * The view distance of Distant Horizons, in blocks, or 0 if Distant Horizons isn't working
    * or has rendering off.
    */
   public static float renderDistance() {
      if (!working) {
         return 0f;
      }
      try {
         return DhBridge.renderDistance();
      } catch (Throwable t) {
         disable("read render distance from", t);
         return 0f;
      }
   }

   /** Ends the frame, so the next one waits for Distant Horizons to render again. */
   public static void endFrame() {
      if (working) {
         DhBridge.endFrame();
      }
   }

   /**
    * Switches Distant Horizons' own clouds off while our clouds cover the sky (undoing it
    * when they no longer do, so the user's choice comes back).
    */
   public static void hideOwnClouds(boolean hide) {
      if (!working) {
         return;
      }
      try {
         DhBridge.hideOwnClouds(hide);
      } catch (Throwable t) {
         disable("turn off the clouds in", t);
      }
   }

   private static void disable(String what, Throwable t) {
      working = false;
      CreateSky.LOGGER.warn("Couldn't {} Distant Horizons, disabling compat", what, t);
   }

}
