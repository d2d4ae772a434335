package com.welrinor.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Immutable view of {@link SkyConfig}: read once, then used without
 * touching the config system. {@link #refresh()} rebuilds it;
 * {@link #version()} counts the rebuilds so callers can notice changes.
 */
public final class SkySettings {
	/**
	 * Starts from spec defaults, so get() has a snapshot to return before the first refresh.
	 */
	private static volatile SkySettings current = new SkySettings(false);
	private static volatile int version;

	public final boolean enabled;

	public final int cloudHeight, cloudThickness, blockSize, seed;
	public final double coverage, rainCoverage, windSpeed, windDirection, evolution, lightAbsorption;
	public final double brightness, nightBrightness;
	public final boolean farClouds;

	public final boolean cloudShadows;
	public final double shadowStrength;

	public final boolean lightShafts;
	public final double shaftStrength, haze;

	public final int cloudSteps, shaftSteps;

	private SkySettings(final boolean loaded) {
		final SkyConfig c = SkyConfig.CLIENT;
		enabled = readBoolean(c.enabled, loaded);
		cloudHeight = readInt(c.cloudHeight, loaded);
		cloudThickness = readInt(c.cloudThickness, loaded);
		blockSize = readInt(c.blockSize, loaded);
		seed = readInt(c.seed, loaded);
		coverage = readDouble(c.coverage, loaded);
		rainCoverage = readDouble(c.rainCoverage, loaded);
		windSpeed = readDouble(c.windSpeed, loaded);
		windDirection = readDouble(c.windDirection, loaded);
		evolution = readDouble(c.evolution, loaded);
		lightAbsorption = readDouble(c.lightAbsorption, loaded);
		brightness = readDouble(c.brightness, loaded);
		nightBrightness = readDouble(c.nightBrightness, loaded);
		farClouds = readBoolean(c.farClouds, loaded);

		cloudShadows = readBoolean(c.cloudShadows, loaded);
		shadowStrength = readDouble(c.shadowStrength, loaded);

		lightShafts = readBoolean(c.lightShafts, loaded);
		shaftStrength = readDouble(c.shaftStrength, loaded);
		haze = readDouble(c.haze, loaded);

		cloudSteps = readInt(c.cloudSteps, loaded);
		shaftSteps = readInt(c.shaftSteps, loaded);
	}

	public static SkySettings get() {
		return current;
	}

	public static void refresh() {
		try {
			// When the spec is not loaded, or reading it throws IllegalStateException, the
			// snapshot falls back to defaults.
			current = new SkySettings(SkyConfig.SPEC.isLoaded());
		} catch (final IllegalStateException ignored) {
			current = new SkySettings(false);
		}
		// Bumped after current is replaced, so a reader that sees the new version then reads the
		// new snapshot. It also bumps when falling back to defaults.
		version++;
	}

	public static int version() {
		return version;
	}

	/**
	 * Number of vertical cell layers needed to span {@link #cloudThickness}
	 * blocks at a given cell-layer height. Rounded up to a multiple of 8 and
	 * clamped to 16..128.
	 */
	public int layers(final int blockSize) {
		// The parameter shadows the field. For example, thickness 384 at size 4 gives 96 layers
		// (already a multiple of 8). At size 2 it gives 192, clamped to 128. Thickness 32 at size
		// 12 gives ceil(2.67) = 3, rounded to 8, then raised to 16.
		int l = (int) Math.ceil((double) cloudThickness / blockSize);
		l = (l + 7) / 8 * 8;
		return Math.max(16, Math.min(128, l));
	}

	/** Height of the cloud shape in blocks: the thickness, capped by what the layer grid covers. */
	public int shapeHeight() {
		// With size 2, 128 × 2 = 256 < 384, so the shape is 256 tall. With size 4, 96 × 4 = 384
		// and the full thickness fits.
		return Math.min(cloudThickness, layers(blockSize) * blockSize);
	}

	/**
	 * Before load, this returns the spec default and never touches the stored value.
	 */
	private static double readDouble(final ModConfigSpec.DoubleValue v, final boolean loaded) {
		return loaded ? v.get() : v.getDefault();
	}

	private static int readInt(final ModConfigSpec.IntValue v, final boolean loaded) {
		return loaded ? v.get() : v.getDefault();
	}

	private static boolean readBoolean(final ModConfigSpec.BooleanValue v, final boolean loaded) {
		return loaded ? v.get() : v.getDefault();
	}
}
