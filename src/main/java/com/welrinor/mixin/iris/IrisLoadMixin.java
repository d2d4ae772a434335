package com.welrinor.mixin.iris;

import com.welrinor.client.compat.ShaderClouds;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/** Loads a shader pack again, with its own clouds on, when it fails to load with them turned off. */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.Iris", remap = false)
public abstract class IrisLoadMixin {

    /** Wraps Iris's load of the selected pack, which returns false when the pack fails to load. */
    @WrapOperation(method = "loadShaderpack",
            at = @At(value = "INVOKE",
                    target = "Lnet/irisshaders/iris/Iris;loadExternalShaderpack(Ljava/lang/String;)Z"),
            remap = false)
    private static boolean createsky$reloadWithClouds(String name, Operation<Boolean> original) {
        // packFailed marks a pack at most once, so the second load (which leaves its clouds on)
        // is the last.
        return original.call(name) || ShaderClouds.packFailed() && original.call(name);
    }
}
