/*
 * Hooks the three /weather handlers and, once each one returns, calls StormManager.weatherCommand
 * with the command source and the Command constant for clear, rain or thunder.
 */
package com.welrinor.mixin.common;

import com.welrinor.weather.StormManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.commands.WeatherCommand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Passes vanilla {@code /weather} commands on to {@link StormManager} after they run.
 */
@Mixin(WeatherCommand.class)
public abstract class WeatherCommandMixin {
	/**
	 * A RETURN injection runs at each return point of the handler, after its body has run. The
	 * time argument and the returned count are not passed on.
	 */
	@Inject(method = "setClear", at = @At("RETURN"))
	private static void createsky$clear(final CommandSourceStack source, final int time, final CallbackInfoReturnable<Integer> cir) {
		StormManager.weatherCommand(source, StormManager.Command.CLEAR);
	}

	@Inject(method = "setRain", at = @At("RETURN"))
	private static void createsky$rain(final CommandSourceStack source, final int time, final CallbackInfoReturnable<Integer> cir) {
		StormManager.weatherCommand(source, StormManager.Command.RAIN);
	}

	@Inject(method = "setThunder", at = @At("RETURN"))
	private static void createsky$thunder(final CommandSourceStack source, final int time, final CallbackInfoReturnable<Integer> cir) {
		StormManager.weatherCommand(source, StormManager.Command.THUNDER);
	}
}
