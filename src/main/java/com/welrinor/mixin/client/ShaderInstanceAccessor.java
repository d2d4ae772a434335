package com.welrinor.mixin.client;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Setters for the program id and applied shader that {@link ShaderInstance} caches statically. */
@Mixin(ShaderInstance.class)
public interface ShaderInstanceAccessor {
	/**
	 * Mixin supplies both bodies. The AssertionError only runs if the accessor was not applied.
	 */
	@Accessor("lastProgramId")
	static void createsky$setLastProgramId(final int id) {
		throw new AssertionError();
	}

	@Accessor("lastAppliedShader")
	static void createsky$setLastAppliedShader(final ShaderInstance shader) {
		throw new AssertionError();
	}
}
