package com.welrinor.mixin.iris;

import com.welrinor.client.compat.ShaderClouds;

import java.nio.file.Path;
import java.util.Properties;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Saves the user's own values of the shader pack's cloud options, not the ones we forced off. */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.Iris", remap = false)
public abstract class IrisSaveMixin {

    /** Runs before Iris writes the pack's option values to its properties file. */
    @Inject(method = "tryUpdateConfigPropertiesFile(Ljava/nio/file/Path;Ljava/util/Properties;)V",
            at = @At("HEAD"), remap = false)
    private static void createsky$keepOwnValues(Path path, Properties properties, CallbackInfo ci) {
        ShaderClouds.keepOwnValues(properties);
    }
}
