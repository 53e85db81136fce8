// Stand-in for Forge's ForgeConfigSpec, not the real one: loads, corrects and saves its TOML file with night-config.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.config.IConfigSpec;

public class ForgeConfigSpec implements IConfigSpec<ForgeConfigSpec> {

    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /**
     * Creates the file when missing; a missing or mistyped value gets its default, a number out of
     * its range is clamped into it, then each value is written with its comment.
     */
    @Override
    public void load(Path file) {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try (CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance())
                .sync().preserveInsertionOrder().build()) {
            config.load();
            for (ConfigValue<?> value : values) {
                value.correct(config);
            }
            // This stub rewrites the file on every load, whereas Forge saves it only when a
            // correction was needed.
            config.save();
        }
    }

    public static class Builder {

        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, comment, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path, comment, defaultValue, min, max));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, comment, defaultValue));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(List.copyOf(values));
        }
    }

    public static class ConfigValue<T extends Comparable<T>> {

        private final String path;
        private final String comment;
        private final Class<T> type;
        private final T defaultValue;
        private final T min;
        private final T max;
        private T value;

        ConfigValue(String path, String comment, Class<T> type, T defaultValue, T min, T max) {
            this.path = path;
            this.comment = comment;
            this.type = type;
            this.defaultValue = defaultValue;
            this.min = min;
            this.max = max;
            this.value = defaultValue;
        }

        public T get() {
            return value;
        }

        void correct(CommentedFileConfig config) {
            Object raw = config.get(path);
            T loaded = type.isInstance(raw) ? type.cast(raw) : defaultValue;
            if (min != null && loaded.compareTo(min) < 0) loaded = min;
            if (max != null && loaded.compareTo(max) > 0) loaded = max;
            value = loaded;
            config.set(path, loaded);
            // Only the builder's comment is written here; Forge also adds range and default lines
            // to a value's comment.
            config.setComment(path, comment);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, String comment, int defaultValue, int min, int max) {
            super(path, comment, Integer.class, defaultValue, min, max);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, String comment, double defaultValue, double min, double max) {
            super(path, comment, Double.class, defaultValue, min, max);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, String comment, boolean defaultValue) {
            super(path, comment, Boolean.class, defaultValue, null, null);
        }
    }
}
