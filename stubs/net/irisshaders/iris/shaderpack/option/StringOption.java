package net.irisshaders.iris.shaderpack.option;

import com.google.common.collect.ImmutableList;

/** Stand-in for Iris's StringOption: a {@code #define NAME value // [a b c]} and its allowed values. */
public class StringOption {

    private final String defaultValue;
    private final ImmutableList<String> allowedValues;

    public StringOption(String defaultValue, ImmutableList<String> allowedValues) {
        this.defaultValue = defaultValue;
        this.allowedValues = allowedValues;
    }

    public String getDefaultValue() { return defaultValue; }

    public ImmutableList<String> getAllowedValues() { return allowedValues; }
}
