// Stand-in for NeoForge's ModConfigSpec: the shape of a TOML config (sections, keys, defaults,
// ranges, comments) and typed views of its loaded values.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang3.tuple.Pair;

public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedConfig config;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    public boolean isLoaded() { return config != null; }

    public void acceptConfig(CommentedConfig config) {
        this.config = CommentedConfig.copy(config);
    }

    /** Writes the default of every missing or invalid value (and each comment); returns how many were put back. */
    public int correct(CommentedConfig config) {
        int fixed = 0;
        // Unlike NeoForge's correct, keys that no value of the spec defines are left in the config
        // here rather than removed; only missing or invalid values are reset.
        for (ConfigValue<?> v : values) {
            if (v.comment != null) config.setComment(v.path, v.comment);
            if (!v.valid.test(config.get(v.path))) {
                config.set(v.path, v.defaultValue);
                fixed++;
            }
        }
        return fixed;
    }

    public List<ConfigValue<?>> getValues() { return values; }

    public static class ConfigValue<T> {
        private final ModConfigSpec[] spec;
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> valid;
        private final Function<Object, T> convert;
        private final String comment;

        ConfigValue(ModConfigSpec[] spec, List<String> path, T defaultValue, Predicate<Object> valid, Function<Object, T> convert, String comment) {
            this.spec = spec;
            this.path = path;
            this.defaultValue = defaultValue;
            this.valid = valid;
            this.convert = convert;
            this.comment = comment;
        }

        public List<String> getPath() { return path; }

        public T getDefault() { return defaultValue; }

        public T get() {
            if (spec[0] == null || !spec[0].isLoaded()) throw new IllegalStateException("Cannot get config value before config is loaded");
            return convert.apply(spec[0].config.get(path));
        }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(ModConfigSpec[] s, List<String> p, boolean d, String c) { super(s, p, d, o -> o instanceof Boolean, o -> (Boolean) o, c); }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        IntValue(ModConfigSpec[] s, List<String> p, int d, int min, int max, String c) {
            super(s, p, d, o -> (o instanceof Integer || o instanceof Long) && ((Number) o).longValue() >= min && ((Number) o).longValue() <= max,
                    o -> ((Number) o).intValue(), c);
        }
    }

    public static final class DoubleValue extends ConfigValue<Double> {
        DoubleValue(ModConfigSpec[] s, List<String> p, double d, double min, double max, String c) {
            super(s, p, d, o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max, o -> ((Number) o).doubleValue(), c);
        }
    }

    public static final class Builder {
        /** Filled by build(), so values defined before it can reach their spec. */
        private final ModConfigSpec[] spec = new ModConfigSpec[1];
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> section = new ArrayList<>();
        private String comment;

        public Builder push(String name) {
            section.add(name);
            return this;
        }

        public Builder pop() {
            // With no open section this throws IndexOutOfBoundsException, where NeoForge's
            // Builder.pop throws IllegalArgumentException.
            section.remove(section.size() - 1);
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        private List<String> path(String key) {
            List<String> path = new ArrayList<>(section);
            path.add(key);
            return List.copyOf(path);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(spec, path(key), defaultValue, comment));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(new IntValue(spec, path(key), defaultValue, min, max, comment));
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            return add(new DoubleValue(spec, path(key), defaultValue, min, max, comment));
        }

        public ModConfigSpec build() {
            spec[0] = new ModConfigSpec(List.copyOf(values));
            return spec[0];
        }

        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            T made = consumer.apply(this);
            return Pair.of(made, build());
        }
    }
}
