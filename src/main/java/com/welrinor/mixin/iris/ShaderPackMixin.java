/*
 * Wraps the creation of the shader pack's option set inside the pack constructor so that
 * cloud-related options can be forced off. The options are built once and every boolean and string
 * option's effective value is read, along with each string option's allowed values.
 * ShaderClouds.offValues gets that snapshot, keyed by the pack directory's URI, and returns the
 * overrides. If it returns any, the option set is built a second time with them applied.
 */
package com.welrinor.mixin.iris;

import com.welrinor.client.compat.ShaderClouds;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.irisshaders.iris.shaderpack.include.IncludeGraph;
import net.irisshaders.iris.shaderpack.option.ShaderPackOptions;
import net.irisshaders.iris.shaderpack.option.values.OptionValues;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/** Builds the shader pack's options with the pack's own cloud switches turned off. */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.shaderpack.ShaderPack", remap = false)
public abstract class ShaderPackMixin {

    @WrapOperation(method = "<init>(Ljava/nio/file/Path;Ljava/util/Map;Lcom/google/common/collect/ImmutableList;Z)V",
            at = @At(value = "NEW",
                    target = "net/irisshaders/iris/shaderpack/option/ShaderPackOptions"),
            remap = false)
    private ShaderPackOptions createsky$packCloudsOff(IncludeGraph includeGraph,
            Map<String, String> changedConfigs, Operation<ShaderPackOptions> original,
            @Local(argsOnly = true) Path directory) {
        // This first build is needed to learn which options the pack declares and their current
        // values before any overrides are chosen.
        ShaderPackOptions options = original.call(includeGraph, changedConfigs);
        OptionValues values = options.getOptionValues();
        Map<String, Boolean> booleans = new HashMap<>();
        Map<String, String> strings = new HashMap<>();
        Map<String, List<String>> allowed = new HashMap<>();
        options.getOptionSet().getBooleanOptions().keySet()
                .forEach(name -> booleans.put(name, values.getBooleanValueOrDefault(name)));
        options.getOptionSet().getStringOptions().forEach((name, opt) -> {
            strings.put(name, values.getStringValueOrDefault(name));
            // Passed along so offValues sees each string option's permitted values.
            allowed.put(name, opt.getOption().getAllowedValues());
        });
        Map<String, String> off = ShaderClouds.offValues(
                directory.toUri().toString(), directory, booleans, strings, allowed, changedConfigs);
        // An empty result keeps the first build and skips a second construction.
        if (off.isEmpty()) {
            return options;
        }
        // Copying leaves the caller's map untouched, and putAll makes the off values replace any
        // user entry with the same key.
        Map<String, String> merged = new HashMap<>(changedConfigs);
        merged.putAll(off);
        // Build the options again, with the cloud values merged over the user's changes.
        return original.call(includeGraph, merged);
    }
}
