/*
 * Declares the sandbox context options with their own parsers and ties the instrument to one
 * EnterpriseEngine. The context and thread locals are field initializers whose factories read
 * engine only when they create a value, so onCreate must have set engine by then. onCreate also
 * attaches the thread activation listener, and onDispose closes the engine.
 */
package com.oracle.truffle.sandbox.enterprise;

import com.oracle.truffle.api.ContextLocal;
import com.oracle.truffle.api.ContextThreadLocal;
import com.oracle.truffle.api.instrumentation.TruffleInstrument;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.graalvm.options.OptionDescriptors;
import org.graalvm.options.OptionKey;
import org.graalvm.options.OptionType;

/**
 * The {@code sandbox} instrument: limits the CPU time, the active threads and the heap memory of
 * the contexts that set its context options.
 */
final class SandboxInstrument extends TruffleInstrument {

    static final String ID = "sandbox";

    /**
     * The limit of 1 to 18 digits keeps any match within long, since the largest 18-digit number
     * is below Long.MAX_VALUE, so parseLong cannot overflow.
     */
    private static final Pattern DURATION = Pattern.compile("(\\d{1,18})(ms|s|m|h|d)");
    private static final Pattern SIZE = Pattern.compile("(\\d{1,18})(B|KB|MB|GB)");

    private static final OptionType<Duration> DURATION_TYPE = new OptionType<>("time", SandboxInstrument::parseDuration);
    private static final OptionType<Long> SIZE_TYPE = new OptionType<>("size", SandboxInstrument::parseSize);
    private static final OptionType<Integer> COUNT_TYPE = new OptionType<>("count", SandboxInstrument::parseCount);

    /*
     * The defaults mean no limit; set values are positive.
     */
    static final OptionKey<Duration> MaxCPUTime = new OptionKey<>(Duration.ZERO, DURATION_TYPE);
    static final OptionKey<Integer> MaxThreads = new OptionKey<>(Integer.MAX_VALUE, COUNT_TYPE);
    static final OptionKey<Long> MaxHeapMemory = new OptionKey<>(0L, SIZE_TYPE);
    /**
     * On by default, so every context with a heap limit takes part in the low-memory trigger
     * unless it turns it off.
     */
    static final OptionKey<Boolean> UseLowMemoryTrigger = new OptionKey<>(true);

    private EnterpriseEngine engine;
    private final ContextLocal<EnterpriseContext> enterpriseContexts = locals.createContextLocal((c) -> engine.createContext(c));
    private final ContextThreadLocal<ThreadState> threadStates = locals.createContextThreadLocal((c, t) -> engine.createThreadState(c, t));

    @Override
    protected void onCreate(Env env) {
        engine = new EnterpriseEngine(env, enterpriseContexts, threadStates);
        env.getInstrumenter().attachThreadsActivationListener(new ThreadActivationHandler(engine));
    }

    @Override
    protected void onDispose(Env env) {
        engine.close();
    }

    @Override
    protected OptionDescriptors getContextOptionDescriptors() {
        return new SandboxInstrumentOptionDescriptors();
    }

    private static Duration parseDuration(String value) {
        Matcher m = DURATION.matcher(value);
        // Zero is rejected here, so "0ms" fails just like malformed text.
        if (m.matches() && Long.parseLong(m.group(1)) > 0) {
            ChronoUnit unit = switch (m.group(2)) {
                case "ms" -> ChronoUnit.MILLIS;
                case "s" -> ChronoUnit.SECONDS;
                case "m" -> ChronoUnit.MINUTES;
                case "h" -> ChronoUnit.HOURS;
                default -> ChronoUnit.DAYS;
            };
            long amount = Long.parseLong(m.group(1));
            // Rejects amounts whose nanoseconds would overflow a long. Example: a day is
            // 86,400,000,000,000 ns, and Long.MAX_VALUE divided by that is 106,751, so "106751d"
            // is accepted and "106752d" is rejected.
            if (amount <= Long.MAX_VALUE / unit.getDuration().toNanos()) {
                return Duration.of(amount, unit);
            }
        }
        throw new IllegalArgumentException(String.format("Invalid time '%s'. Expected a positive integer followed by a unit ms, s, m, h or d, e.g. 500ms or 10s.", value));
    }

    private static Long parseSize(String value) {
        Matcher m = SIZE.matcher(value);
        if (m.matches() && Long.parseLong(m.group(1)) > 0) {
            int shift = switch (m.group(2)) {
                case "B" -> 0;
                case "KB" -> 10;
                case "MB" -> 20;
                default -> 30;
            };
            long bytes = Long.parseLong(m.group(1));
            // Units are powers of 1,024: "50MB" is 50 << 20 = 52,428,800 bytes. The check rejects
            // overflow; for GB the largest accepted count is Long.MAX_VALUE >> 30 = 8,589,934,591.
            if (bytes <= Long.MAX_VALUE >> shift) {
                return bytes << shift;
            }
        }
        throw new IllegalArgumentException(String.format("Invalid size '%s'. Expected a positive integer followed by a unit B, KB, MB or GB, e.g. 50MB.", value));
    }

    /**
     * Non-numbers, values beyond int range, zero and negatives all end in the same exception.
     */
    private static Integer parseCount(String value) {
        try {
            int count = Integer.parseInt(value);
            if (count > 0) {
                return count;
            }
        } catch (NumberFormatException e) {
        }
        throw new IllegalArgumentException(String.format("Invalid count '%s'. Expected a positive integer.", value));
    }
}
