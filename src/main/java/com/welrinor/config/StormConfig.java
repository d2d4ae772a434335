/*
 * Defines the server-side storm config: the static block builds the spec from one builder, and
 * static read methods return each setting or a fixed fallback. Every read goes through value(),
 * which returns the fallback while the spec is not loaded or when reading throws
 * IllegalStateException. Callers can therefore read at any time without checking the load state.
 */
package com.welrinor.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Server-side storm weather settings. */
public final class StormConfig {
	public static final ModConfigSpec SPEC;
	public static final StormConfig SERVER;

	static {
		final ModConfigSpec.Builder b = new ModConfigSpec.Builder();
		// The constructor must run before build, since build only includes the entries already
		// defined on the builder.
		SERVER = new StormConfig(b);
		SPEC = b.build();
	}

	public final ModConfigSpec.BooleanValue enabled;
	public final ModConfigSpec.DoubleValue speed, direction, frequency, size;
	public final ModConfigSpec.DoubleValue cloudTop;
	public final ModConfigSpec.DoubleValue shipStrikeChance;

	private StormConfig(final ModConfigSpec.Builder b) {
		b.push("storms");
		enabled = b.comment("Local storms, rain and thunder only under storm clouds. Vanilla weather still decides when they show up").define("enabled", true);
		speed = b.comment("Storm speed in blocks per second").defineInRange("speed", 4.0, 0.5, 20.0);
		direction = b.comment("Direction storms move in, in degrees (0 = north, 90 = east, 180 = south, 270 = west)").defineInRange("direction", 270.0, 0.0, 360.0);
		frequency = b.comment("How many storms form when it rains (0 = only from /weather)").defineInRange("frequency", 1.0, 0.0, 4.0);
		size = b.comment("Storm size. At 1 the rain is about 600-1200 blocks across").defineInRange("size", 1.0, 0.3, 3.0);
		cloudTop = b.comment("Top of storm clouds. Aeronautics ships below this can get hit by lightning in a thunderstorm").defineInRange("cloudTop", 576.0, 64.0, 2048.0);
		shipStrikeChance = b.comment("Chance that a lightning strike near a ship hits the ship").defineInRange("shipStrikeChance", 0.1, 0.0, 1.0);
		b.pop();
	}

	/** Read helpers that fall back to the default before the config has loaded. */
	public static double cloudTop() {
		// The fallback repeats the default given in the constructor. Changing one default without
		// the other makes the value differ before and after the config loads.
		return value(SERVER.cloudTop, 576.0);
	}

	public static double shipStrikeChance() {
		return value(SERVER.shipStrikeChance, 0.1);
	}

	public static boolean enabled() {
		return value(SERVER.enabled, true);
	}

	public static double speed() {
		return value(SERVER.speed, 4.0);
	}

	public static double direction() {
		return value(SERVER.direction, 270.0);
	}

	public static double frequency() {
		return value(SERVER.frequency, 1.0);
	}

	public static double size() {
		return value(SERVER.size, 1.0);
	}

	private static <T> T value(final ModConfigSpec.ConfigValue<T> v, final T fallback) {
		try {
			// The isLoaded test comes first so get is not reached before loading; the catch
			// returns the fallback if either call throws IllegalStateException.
			return SPEC.isLoaded() ? v.get() : fallback;
		} catch (final IllegalStateException ignored) {
			return fallback;
		}
	}

}
