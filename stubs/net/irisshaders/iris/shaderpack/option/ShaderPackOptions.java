package net.irisshaders.iris.shaderpack.option;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.irisshaders.iris.shaderpack.include.IncludeGraph;
import net.irisshaders.iris.shaderpack.option.values.OptionValues;

/**
 * Stand-in for Iris's ShaderPackOptions: finds the options a pack declares in its shader sources
 * and resolves their values from the user's changed configs over the pack's defaults.
 */
public class ShaderPackOptions {

    /** A boolean option: {@code #define NAME} (on) or {@code //#define NAME} (off), maybe with a comment. */
    private static final Pattern BOOLEAN = Pattern.compile("(//)?\\s*#define\\s+(\\w+)\\s*(//.*)?");
    /** A string option: {@code #define NAME value // comment [a b c]}. */
    private static final Pattern STRING = Pattern.compile("#define\\s+(\\w+)\\s+([^\\s/]+)\\s*//[^\\[]*\\[([^\\]]*)\\].*");

    private final OptionSet optionSet;
    private final OptionValues optionValues;

    public ShaderPackOptions(IncludeGraph graph, Map<String, String> changedConfigs) {
        Map<String, Boolean> booleans = new LinkedHashMap<>();
        Map<String, MergedStringOption> strings = new LinkedHashMap<>();
        graph.getNodes().values().forEach(lines -> lines.forEach(raw -> {
            String line = raw.trim();
            Matcher b = BOOLEAN.matcher(line);
            Matcher s = STRING.matcher(line);
            // A name declared again in another file keeps its first declaration.
            if (b.matches()) {
                booleans.putIfAbsent(b.group(2), b.group(1) == null);
            } else if (s.matches()) {
                List<String> allowed = new ArrayList<>(List.of(s.group(3).trim().split("\\s+")));
                allowed.remove("");
                // The default is always one of the choices, even when the brackets leave it out.
                if (!allowed.contains(s.group(2))) {
                    allowed.add(s.group(2));
                }
                strings.putIfAbsent(s.group(1), new MergedStringOption(new StringOption(s.group(2), ImmutableList.copyOf(allowed))));
            }
        }));
        optionSet = new OptionSet(ImmutableMap.copyOf(booleans), ImmutableMap.copyOf(strings));
        optionValues = new Values(optionSet, changedConfigs);
    }

    public OptionSet getOptionSet() { return optionSet; }
    public OptionValues getOptionValues() { return optionValues; }

    /** The changed values that apply to the pack's options and differ from their defaults. */
    private static final class Values implements OptionValues {
        private final OptionSet set;
        private final Map<String, Boolean> booleans = new HashMap<>();
        private final Map<String, String> strings = new HashMap<>();

        Values(OptionSet set, Map<String, String> changed) {
            this.set = set;
            // Anything but true or false is ignored, and a value equal to the default is dropped, so
            // only real changes are saved.
            set.getBooleanOptions().forEach((name, byDefault) -> {
                String value = changed.get(name);
                if (("true".equals(value) || "false".equals(value))
                        && Boolean.parseBoolean(value) != byDefault) {
                    booleans.put(name, Boolean.parseBoolean(value));
                }
            });
            set.getStringOptions().forEach((name, option) -> {
                String value = changed.get(name);
                if (value != null && !value.equals(option.getOption().getDefaultValue())) {
                    strings.put(name, value);
                }
            });
        }

        public boolean getBooleanValueOrDefault(String name) {
            return booleans.getOrDefault(name, set.getBooleanOptions().get(name));
        }

        public String getStringValueOrDefault(String name) {
            return strings.getOrDefault(name, set.getStringOptions().get(name).getOption().getDefaultValue());
        }

        public Map<String, Boolean> getBooleanValues() { return booleans; }
        public Map<String, String> getStringValues() { return strings; }
    }
}
