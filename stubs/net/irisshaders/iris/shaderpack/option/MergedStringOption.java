package net.irisshaders.iris.shaderpack.option;

/** Stand-in for Iris's MergedStringOption: a string option as found across the pack's files. */
public class MergedStringOption {

    private final StringOption option;

    public MergedStringOption(StringOption option) {
        this.option = option;
    }

    public StringOption getOption() { return option; }
}
