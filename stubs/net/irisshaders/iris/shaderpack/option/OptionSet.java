package net.irisshaders.iris.shaderpack.option;

import com.google.common.collect.ImmutableMap;

/** Stand-in for Iris's OptionSet: the options a pack declares, by name (booleans with their default). */
public class OptionSet {

    private final ImmutableMap<String, Boolean> booleanOptions;
    private final ImmutableMap<String, MergedStringOption> stringOptions;

    public OptionSet(ImmutableMap<String, Boolean> booleanOptions,
            ImmutableMap<String, MergedStringOption> stringOptions) {
        this.booleanOptions = booleanOptions;
        this.stringOptions = stringOptions;
    }

    public ImmutableMap<String, Boolean> getBooleanOptions() { return booleanOptions; }
    public ImmutableMap<String, MergedStringOption> getStringOptions() { return stringOptions; }
}
