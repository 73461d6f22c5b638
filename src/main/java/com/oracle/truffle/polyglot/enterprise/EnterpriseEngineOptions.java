package com.oracle.truffle.polyglot.enterprise;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.graalvm.options.OptionKey;
import org.graalvm.options.OptionMap;
import org.graalvm.options.OptionType;

/**
 * Engine options of polyglot isolates. The descriptors are in
 * {@link EnterpriseEngineOptionsOptionDescriptors}; the option types check the usage syntax the
 * descriptors state, so a bad value is refused by every engine, with or without an isolate.
 */
final class EnterpriseEngineOptions {

    private static final Pattern SIZE = Pattern.compile("(\\d+)(B|KB|MB|GB)?");
    private static final Pattern LANGUAGE_LIST = Pattern.compile("[\\w.+-]+(,[\\w.+-]+)*");

    /**
     * {@code false} (the default), {@code true} or a list of language ids; any value but
     * {@code false} spawns an isolate.
     */
    static final OptionKey<String> SpawnIsolate = new OptionKey<>("false", new OptionType<>("SpawnIsolate", EnterpriseEngineOptions::parseSpawnIsolate));

    /** The isolate library, {@code null} when not set. */
    static final OptionKey<String> IsolateLibrary = new OptionKey<>(null, OptionType.defaultType(String.class));

    /** Maximum isolate heap in bytes, {@code 0} when not set. */
    static final OptionKey<Long> MaxIsolateMemory = new OptionKey<>(0L, new OptionType<>("MemorySize", (String v) -> parseSize("engine.MaxIsolateMemory", v, 32L << 20)));

    /** Stack head room for host calls in bytes, {@code 0} when not set. */
    static final OptionKey<Long> HostCallStackHeadRoom = new OptionKey<>(0L, new OptionType<>("MemorySize", (String v) -> parseSize("engine.HostCallStackHeadRoom", v, 1L)));

    static final OptionKey<String> UntrustedCodeMitigation = new OptionKey<>("none", new OptionType<>("UntrustedCodeMitigation", EnterpriseEngineOptions::parseMitigation));

    static final OptionKey<Boolean> IsolateMemoryProtection = new OptionKey<>(false);

    static final OptionKey<OptionMap<String>> IsolateOption = OptionKey.mapOf(String.class);

    private EnterpriseEngineOptions() {
    }

    static boolean spawnsIsolate(String spawnIsolate) {
        return !"false".equals(spawnIsolate);
    }

    private static String parseSpawnIsolate(String value) {
        if (!LANGUAGE_LIST.matcher(value).matches()) {
            throw new IllegalArgumentException("Invalid value '" + value + "' for option engine.SpawnIsolate, expected true|false|<language>,<language>,...");
        }
        return value;
    }

    private static String parseMitigation(String value) {
        switch (value) {
            case "none":
            case "hardware":
            case "software":
                return value;
            default:
                throw new IllegalArgumentException("Invalid value '" + value + "' for option engine.UntrustedCodeMitigation, expected none|hardware|software");
        }
    }

    static long parseSize(String option, String value, long min) {
        Matcher m = SIZE.matcher(value.toUpperCase(Locale.ROOT));
        long size = -1;
        if (m.matches()) {
            String unit = m.group(2) == null ? "B" : m.group(2);
            int shift = unit.equals("B") ? 0 : unit.equals("KB") ? 10 : unit.equals("MB") ? 20 : 30;
            try {
                size = Math.multiplyExact(Long.parseLong(m.group(1)), 1L << shift);
            } catch (ArithmeticException | NumberFormatException e) {
                size = -1;
            }
        }
        if (size < min) {
            String minText = min % (1L << 20) == 0 ? (min >> 20) + "MB" : min + "B";
            throw new IllegalArgumentException("Invalid value '" + value + "' for option " + option + ", expected a size of at least " + minText + " (<n>B|<n>KB|<n>MB|<n>GB)");
        }
        return size;
    }
}
