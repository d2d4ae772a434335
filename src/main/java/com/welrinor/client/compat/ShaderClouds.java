package com.welrinor.client.compat;

import com.welrinor.CreateSky;
import com.welrinor.config.SkySettings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Finds the clouds among the options a shader pack exposes, so they can be switched off.
 */
public final class ShaderClouds {

   /** Splits an option name into words: capitalised words, upper-case runs and numbers. */
   private static final Pattern WORD = Pattern.compile("[A-Z]?[a-z]+|[A-Z]+(?![a-z])|[0-9]+");

   /** Value labels that mean "no clouds". */
   private static final Pattern OFF = Pattern.compile("(?i)\\s*(off|none|disabled?|no clouds)\\s*");

   /**
    * Words an option name may contain along with 'cloud' and still be about clouds. Any
    * other word longer than one letter that isn't a number rules the option out.
    */
   private static final Set<String> KINDS = Set.of(
         "CLOUD", "CLOUDS", "VOLUMETRIC", "PLANAR", "VANILLA", "BLOCKY",
         "CUMULUS", "ALTOCUMULUS", "CIRRUS", "CIRROCUMULUS", "CIRROSTRATUS",
         "CONGESTUS", "STRATUS", "ALTOSTRATUS", "STRATOCUMULUS", "NIMBOSTRATUS",
         "CUMULONIMBUS", "NOCTILUCENT", "LAYER", "LAYERS", "SHADOW", "SHADOWS",
         "ENABLE", "ENABLED", "STYLE", "TYPE", "MODE", "DEFINE", "SKY");

   /** The user's own values of the options we turned off, saved in place of ours. */
   private static final Map<String, String> ownValues = new HashMap<>();

   /** Packs whose clouds we turned off but that wouldn't load like that. */
   private static final Set<String> broken = new HashSet<>();

   /** The pack whose clouds we turned off, so it can be marked broken if it doesn't load. */
   private static String applied;

   private ShaderClouds() {
   }

   /**
    * The cloud options the pack shows that are still on: booleans switched to false, and
    * the other options switched to their "no clouds" value.
    */
   public static Map<String, String> offValues(String pack, Path root, Map<String, Boolean> flags,
         Map<String, String> picks, Map<String, List<String>> choices, Map<String, String> changed) {
      // Reset on every call so values and the applied pack from an earlier pack don't carry over.
      ownValues.clear();
      applied = null;
      Map<String, String> off = new TreeMap<>();
      // When the sky is off or this pack failed before, nothing is changed and the result is
      // empty.
      if (SkySettings.get().enabled && !broken.contains(pack)) {
         Map<String, String> lang = lang(root);
         Set<String> shown = shown(root, lang);
         flags.forEach((name, on) -> {
            // Only booleans that are on, about clouds, and visible to the user are switched off.
            if (on && cloudOption(name) && shown.contains(name)) {
               off.put(name, "false");
            }
         });
         picks.forEach((name, current) -> {
            if (!cloudOption(name) || !shown.contains(name)) {
               return;
            }
            // Values are recognised by the label the pack's language file gives them.
            for (String value : choices.getOrDefault(name, List.of())) {
               String label = lang.get("value." + name + "." + value);
               if (label != null && OFF.matcher(label).matches()) {
                  if (!value.equals(current)) {
                     off.put(name, value);
                  }
                  return;
               }
            }
         });
         // The user's previous value is remembered, null when they never set it, so keepOwnValues
         // can restore or remove it.
         off.keySet().forEach(name -> ownValues.put(name, changed.get(name)));
         if (!off.isEmpty()) {
            applied = pack;
            CreateSky.LOGGER.info("Turned off the shader pack's own clouds: {}", String.join(", ", off.keySet()));
         }
      }
      return off;
   }

   /**
    * Marks the pack whose clouds were just turned off as broken, so its clouds stay on.
    *
    * @return true if a pack was marked and needs to be reloaded
    */
   public static boolean packFailed() {
      // add is false for a pack already marked, so each pack is reported and reloaded at most
      // once.
      if (applied != null && broken.add(applied)) {
         applied = null;
         CreateSky.LOGGER.warn("This shader pack doesn't load with its clouds turned off, so they stay on");
         return true;
      }
      return false;
   }

   /** Puts the user's own values of the options we changed back, removing those that weren't set. */
   public static void keepOwnValues(Properties saved) {
      ownValues.forEach((name, value) -> {
         if (value == null) {
            saved.remove(name);
         } else {
            saved.setProperty(name, value);
         }
      });
   }

   /** Whether an option is about the clouds. */
   static boolean cloudOption(String name) {
      boolean cloud = false;
      Matcher matcher = WORD.matcher(name);
      // Each word must be a known kind, a number or a single letter, and one must be CLOUD or
      // CLOUDS. For example, VOLUMETRIC_CLOUDS and cloudShadows2 pass, while CLOUD_SPEED fails on
      // SPEED.
      while (matcher.find()) {
         String word = matcher.group().toUpperCase(Locale.ROOT);
         if (KINDS.contains(word) || word.chars().allMatch(Character::isDigit) || word.length() <= 1) {
            cloud |= word.equals("CLOUD") || word.equals("CLOUDS");
         } else {
            return false;
         }
      }
      return cloud;
   }

   /** The options the pack puts on its screens and sliders, or every option in its language file if it has no screens. */
   private static Set<String> shown(Path root, Map<String, String> lang) {
      Set<String> names = new HashSet<>();
      boolean screens = false;
      String text = read(root.resolve("shaders.properties"));
      if (text != null) {
         // Lines ending in a backslash are joined to the next line before splitting.
         for (String line : text.replaceAll("\\\\\\R", " ").split("\\R")) {
            int eq = line.indexOf('=');
            if (eq < 0 || line.trim().startsWith("#")) {
               continue;
            }
            String key = line.substring(0, eq).trim();
            // screen.*.columns holds a layout count, not option names.
            boolean screen = key.equals("screen") || key.startsWith("screen.") && !key.endsWith(".columns");
            if (screen || key.equals("sliders")) {
               screens |= screen;
               for (String token : line.substring(eq + 1).trim().split("\\s+")) {
                  // Bracketed, angle-bracketed and lone * tokens aren't option names and are
                  // skipped.
                  if (!token.isEmpty() && !token.startsWith("[") && !token.startsWith("<") && !token.equals("*")) {
                     names.add(token);
                  }
               }
            }
         }
      }
      if (!screens) {
         // With no screen in the pack, every option named in the language file counts as shown.
         lang.keySet().forEach(key -> {
            // Index 7 is just past "option.", so option.CLOUDS counts but option.CLOUDS.comment
            // doesn't.
            if (key.startsWith("option.") && key.indexOf('.', 7) < 0) {
               names.add(key.substring("option.".length()));
            }
         });
      }
      return names;
   }

   private static Map<String, String> lang(Path root) {
      Map<String, String> lang = new HashMap<>();
      Path dir = root.resolve("lang");
      if (!Files.isDirectory(dir)) {
         return lang;
      }
      try (Stream<Path> files = Files.list(dir)) {
         // Only the English file is read, matched case-insensitively, so the OFF labels are
         // English.
         String text = files.filter(p -> p.getFileName().toString().equalsIgnoreCase("en_us.lang"))
               .findFirst().map(ShaderClouds::read).orElse(null);
         if (text != null) {
            for (String line : text.split("\\R")) {
               int eq = line.indexOf('=');
               // Lines with an empty key or starting with # are skipped.
               if (eq > 0 && !line.startsWith("#")) {
                  // Formatting codes are stripped from the labels.
                  lang.put(line.substring(0, eq).trim(), line.substring(eq + 1).replaceAll("§.", "").trim());
               }
            }
         }
      } catch (IOException ignored) {
      }
      return lang;
   }

   private static String read(Path file) {
      try {
         // A missing, non-regular or unreadable file gives null, which callers treat as absent.
         return Files.isRegularFile(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : null;
      } catch (IOException e) {
         return null;
      }
   }

}
