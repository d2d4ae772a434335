package net.irisshaders.iris.shaderpack.option.values;

import java.util.Map;

/** Stand-in for Iris's OptionValues: the values a pack's options take, over their defaults. */
public interface OptionValues {

    boolean getBooleanValueOrDefault(String name);

    String getStringValueOrDefault(String name);

    /** The boolean values that differ from the pack's defaults, which Iris saves. */
    Map<String, Boolean> getBooleanValues();

    /** The string values that differ from the pack's defaults, which Iris saves. */
    Map<String, String> getStringValues();
}
