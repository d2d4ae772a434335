/*
 * Declares the client config spec for clouds, cloud shadows, light shafts and raymarch quality,
 * with a default and an allowed range for each number. A static block builds the spec once and
 * keeps both the holder instance and the finished spec. The constructor defines each entry inside
 * a named section. SkySettings copies these values into its snapshot and uses each default while
 * the spec has not loaded.
 */
package com.welrinor.config;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/** Client-side sky tuning. Values are read into the immutable {@link SkySettings} snapshot. */
public final class SkyConfig {
	public static final SkyConfig CLIENT;
	public static final ModConfigSpec SPEC;

	static {
		// configure runs the constructor on a fresh builder and then builds it, so CLIENT holds
		// the value handles and SPEC holds the spec those handles belong to.
		final Pair<SkyConfig, ModConfigSpec> pair = new ModConfigSpec.Builder().configure(SkyConfig::new);
		CLIENT = pair.getLeft();
		SPEC = pair.getRight();
	}

	/**
	 * Defined under push("clouds"), so its config key is clouds.enabled.
	 */
	public final ModConfigSpec.BooleanValue enabled;

	// clouds
	public final ModConfigSpec.BooleanValue farClouds;
	public final ModConfigSpec.IntValue cloudHeight;
	/**
	 * SkySettings.layers divides this by the layer height, rounds up to a multiple of 8 and clamps
	 * to 16..128. The defaults 384 and 4 give 96 layers. A thickness of 512 with blockSize 2 gives
	 * 256 layers, clamped to 128, so shapeHeight is min(512, 128 × 2) = 256.
	 */
	public final ModConfigSpec.IntValue cloudThickness;
	public final ModConfigSpec.IntValue blockSize;
	public final ModConfigSpec.DoubleValue coverage;
	public final ModConfigSpec.DoubleValue rainCoverage;
	public final ModConfigSpec.DoubleValue windSpeed;
	public final ModConfigSpec.DoubleValue windDirection;
	public final ModConfigSpec.DoubleValue evolution;
	/**
	 * The range is the whole int range, so every int is accepted.
	 */
	public final ModConfigSpec.IntValue seed;
	public final ModConfigSpec.DoubleValue lightAbsorption;
	public final ModConfigSpec.DoubleValue brightness;
	public final ModConfigSpec.DoubleValue nightBrightness;

	// shadows
	public final ModConfigSpec.BooleanValue cloudShadows;
	public final ModConfigSpec.DoubleValue shadowStrength;

	// light shafts
	public final ModConfigSpec.BooleanValue lightShafts;
	public final ModConfigSpec.DoubleValue shaftStrength;
	public final ModConfigSpec.DoubleValue haze;

	// quality
	public final ModConfigSpec.IntValue cloudSteps;
	public final ModConfigSpec.IntValue shaftSteps;

	/**
	 * Each push opens a section and the matching pop closes it. A key defined before the pop lands
	 * in that section, so moving a define across a push or pop changes its path in the file.
	 */
	private SkyConfig(final ModConfigSpec.Builder b) {
		b.push("clouds");
		enabled = b.comment("Clouds on or off (the vanilla Clouds setting doesn't change this)").define("enabled", true);
		cloudHeight = b.comment("Y level of the cloud base. Vanilla clouds are at 192").defineInRange("cloudHeight", 192, 64, 1024);
		cloudThickness = b.comment("Max height clouds can grow above the base, in blocks. Higher uses more VRAM").defineInRange("cloudThickness", 384, 32, 512);
		blockSize = b.comment("Size of a cloud block. Smaller = more detail but the clouds don't reach as far").defineInRange("blockSize", 4, 2, 12);
		coverage = b.comment("Cloud cover in clear weather (0 = clear sky, 1 = overcast)").defineInRange("coverage", 0.50, 0.0, 1.0);
		rainCoverage = b.comment("Cloud cover when it's raining").defineInRange("rainCoverage", 0.88, 0.0, 1.0);
		windSpeed = b.comment("Wind speed in blocks per second. Vanilla clouds move at 0.6").defineInRange("windSpeed", 1.5, 0.0, 30.0);
		windDirection = b.comment("Wind direction in degrees (0 = north, 90 = east, 180 = south, 270 = west like vanilla)").defineInRange("windDirection", 270.0, 0.0, 360.0);
		evolution = b.comment("How fast clouds change shape (0 = never)").defineInRange("evolution", 1.0, 0.0, 10.0);
		seed = b.comment("Cloud pattern seed. Same seed = same sky for everyone").defineInRange("seed", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
		lightAbsorption = b.comment("How fast light fades inside clouds. Higher = darker undersides").defineInRange("lightAbsorption", 1.0, 0.1, 4.0);
		brightness = b.comment("Cloud brightness").defineInRange("brightness", 1.0, 0.3, 2.0);
		nightBrightness = b.comment("Cloud brightness at night. Not used with shader packs").defineInRange("nightBrightness", 0.6, 0.1, 2.0);
		b.pop();

		b.push("shadows");
		// There is no comment call here, so this entry is written without a description; the same
		// holds for lightShafts below.
		cloudShadows = b.define("cloudShadows", true);
		shadowStrength = b.comment("How dark cloud shadows are (0 = invisible, 1 = black)").defineInRange("shadowStrength", 0.25, 0.0, 1.0);
		b.pop();

		b.push("lightShafts");
		lightShafts = b.define("lightShafts", true);
		shaftStrength = b.comment("Light shaft brightness").defineInRange("shaftStrength", 1.0, 0.0, 4.0);
		haze = b.comment("Haze under the clouds. More haze makes light shafts easier to see from far away").defineInRange("haze", 1.0, 0.0, 4.0);
		b.pop();

		b.push("quality");
		// Defined inside the quality section, so its key is quality.farClouds even though the
		// field is declared with the cloud settings.
		farClouds = b.comment("Lower detail clouds past 700 blocks so they reach the horizon").define("farClouds", true);
		cloudSteps = b.comment("Max raymarch steps for clouds. Lower is faster but far away clouds can get cut off").defineInRange("cloudSteps", 384, 64, 1024);
		shaftSteps = b.comment("Raymarch steps for light shafts").defineInRange("shaftSteps", 32, 8, 96);
		b.pop();
	}
}
