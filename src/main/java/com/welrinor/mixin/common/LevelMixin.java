package com.welrinor.mixin.common;

import com.welrinor.weather.Storms;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes weather local to storms when storms are active: {@link Level#isRainingAt}
 * is true only under a storm and below its top, and the rain and thunder levels
 * come from the storm state instead of the level-wide values.
 */
@Mixin(Level.class)
public abstract class LevelMixin {
	/**
	 * Only the isRaining() value inside isRainingAt is replaced, so the method's other checks
	 * still run.
	 */
	@ModifyExpressionValue(
			method = "isRainingAt",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;isRaining()Z"))
	private boolean createsky$stormHere(final boolean raining, @Local(argsOnly = true) final BlockPos pos) {
		final Level self = (Level) (Object) this;
		// Without local storms, the level-wide value passes through unchanged.
		if (!Storms.local(self)) {
			return raining;
		}
		// Rain is sampled at the block's centre, and more than 0.2 counts as raining. Positions
		// above the storm top stay dry even under a storm.
		return Storms.rainAt(self, pos.getX() + 0.5, pos.getZ() + 0.5) > Storms.RAIN
				&& !Storms.aboveStorms(self, pos.getY());
	}

	// Rain and thunder levels come from the storms, per side
	@Inject(method = "getRainLevel", at = @At("HEAD"), cancellable = true)
	private void createsky$rainAtCamera(final float delta, final CallbackInfoReturnable<Float> cir) {
		final Level self = (Level) (Object) this;
		if (Storms.local(self)) {
			// Client and server read separate storm values. The partial-tick delta is ignored
			// here.
			cir.setReturnValue(self.isClientSide() ? Storms.clientRain() : Storms.serverRain());
		}
	}

	@Inject(method = "getThunderLevel", at = @At("HEAD"), cancellable = true)
	private void createsky$thunderAtCamera(final float delta, final CallbackInfoReturnable<Float> cir) {
		final Level self = (Level) (Object) this;
		if (Storms.local(self)) {
			cir.setReturnValue(self.isClientSide() ? Storms.clientThunder() : Storms.serverThunder());
		}
	}
}
