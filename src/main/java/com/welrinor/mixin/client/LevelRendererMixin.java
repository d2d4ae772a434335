package com.welrinor.mixin.client;

import com.welrinor.client.SkyRenderer;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Joins the sky renderer to the level render: the clouds slot, the cloud status it reads, and the end of the frame. */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {
	/**
	 * The CLOUDS slot: vanilla's clouds are skipped whenever ours were drawn (or the slot was claimed) instead.
	 */
	@Inject(method = "renderClouds", at = @At("HEAD"), cancellable = true)
	private void createsky$clouds(final PoseStack poseStack, final Matrix4f view, final Matrix4f projection, final float partialTick,
			final double camX, final double camY, final double camZ, final CallbackInfo ci) {
		if (SkyRenderer.renderClouds((LevelRenderer) (Object) this, view, projection, partialTick, camX, camY, camZ)) {
			ci.cancel();
		}
	}

	/** The cloud status the level render decides the clouds slot with. */
	@ModifyExpressionValue(
			method = "renderLevel",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Options;getCloudsType()Lnet/minecraft/client/CloudStatus;"))
	private CloudStatus createsky$cloudSlot(final CloudStatus vanilla) {
		return SkyRenderer.cloudSlot(vanilla);
	}

	/** Once the level, and a shader pack with it, has rendered: our clouds over the pack's frame. */
	@Inject(method = "renderLevel", at = @At("RETURN"))
	private void createsky$afterShaderPack(final DeltaTracker deltaTracker, final boolean renderBlockOutline, final Camera camera,
			final GameRenderer gameRenderer, final Matrix4f view, final Matrix4f projection, final CallbackInfo ci) {
		SkyRenderer.afterShaderPack((LevelRenderer) (Object) this, deltaTracker.getGameTimeDeltaPartialTick(false), camera, view, projection);
	}
}
