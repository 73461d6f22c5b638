/*
 * Keeps at most one closed engine in memory for the next engine that asks to load it. When an
 * engine with DebugCacheStore closes, onEngineClosing compiles its call targets as CompilePolicy
 * says and may preinitialize a context. It then finalizes the engine and publishes it in
 * storedEngine. tryLoadingCachedEngine later removes it atomically. Storing again before any load
 * replaces the engine waiting in the slot.
 */
package com.oracle.truffle.runtime.enterprise;

import com.oracle.truffle.api.TruffleLogger;
import com.oracle.truffle.runtime.EngineCacheSupport;
import com.oracle.truffle.runtime.EngineData;
import com.oracle.truffle.runtime.OptimizedCallTarget;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.graalvm.options.OptionDescriptors;
import org.graalvm.options.OptionKey;
import org.graalvm.options.OptionValues;

/**
 * Debug variant of the engine cache: instead of persisting an engine to disk, an engine with
 * {@code engine.DebugCacheStore} is compiled, finalized and kept in a static field when it closes,
 * and the next engine created with {@code engine.DebugCacheLoad} in the same VM takes it up again.
 */
public final class DebugEngineCacheSupport implements EngineCacheSupport {

    /**
     * Which call targets are compiled before an engine is stored.
     */
    enum CompilePolicy {
        /**
         * none cancels pending compilations and invalidates every target, compiled keeps only code
         * that already finished, and hot also waits for submitted compilations. aot and executed
         * first start more compilations.
         */
        none,
        compiled,
        hot,
        aot,
        executed
    }

    /**
     * hot is the default: code that is compiled or queued is kept, and the store waits for the
     * queued compilations to finish.
     */
    static final OptionKey<CompilePolicy> DebugCacheCompile = new OptionKey<>(CompilePolicy.hot);
    static final OptionKey<Boolean> DebugCacheCompileUseLastTier = new OptionKey<>(true);
    static final OptionKey<Boolean> DebugCacheLoad = new OptionKey<>(false);
    static final OptionKey<Boolean> DebugCachePreinitializeContext = new OptionKey<>(true);
    static final OptionKey<Boolean> DebugCacheStore = new OptionKey<>(false);
    static final OptionKey<Boolean> DebugTraceCache = new OptionKey<>(false);

    /**
     * The stored polyglot engine, waiting for the next engine with {@code engine.DebugCacheLoad}.
     */
    private static final AtomicReference<Object> storedEngine = new AtomicReference<>();

    @Override
    public OptionDescriptors getEngineOptions() {
        return new DebugEngineCacheSupportOptionDescriptors();
    }

    @Override
    public boolean isStoreEnabled(OptionValues options) {
        return options.get(DebugCacheStore);
    }

    @Override
    public Object tryLoadingCachedEngine(OptionValues options, Function<String, TruffleLogger> loggerFactory) {
        if (!options.get(DebugCacheLoad)) {
            return null;
        }
        // getAndSet(null) hands a stored engine to exactly one loader. A concurrent second load
        // sees null and the caller creates a new engine.
        Object engine = storedEngine.getAndSet(null);
        if (options.get(DebugTraceCache)) {
            loggerFactory.apply("engine").info(engine == null ? "[engine-cache] No stored engine to load, creating a new engine." : "[engine-cache] Loaded the stored engine.");
        }
        return engine;
    }

    @Override
    public void onEngineCreated(EngineData engine) {
        if (engine.getEngineOptions().get(DebugCacheStore)) {
            trace(engine, "Engine %d created and prepared for storing.", engine.id);
        }
    }

    @Override
    public void onEnginePatch(EngineData engine) {
        trace(engine, "Engine %d patched with the options of the new engine.", engine.id);
    }

    @Override
    public boolean onEngineClosing(EngineData engine) {
        OptionValues options = engine.getEngineOptions();
        // Returning false leaves an engine without DebugCacheStore to close normally.
        if (!options.get(DebugCacheStore)) {
            return false;
        }
        CompilePolicy policy = options.get(DebugCacheCompile);
        trace(engine, "Compiling call targets of engine %d with policy '%s'.", engine.id, policy);
        // Compilation comes first, so the waits in compile end before the engine is finalized.
        int compiled = compile(engine, policy, options.get(DebugCacheCompileUseLastTier));
        trace(engine, "Compiled %d call targets.", compiled);
        if (options.get(DebugCachePreinitializeContext)) {
            trace(engine, "Preinitializing a context of engine %d.", engine.id);
            engine.preinitializeContext();
        }
        trace(engine, "Storing engine %d in a static field.", engine.id);
        // The engine is finalized before it is published, so a loader never takes an engine that
        // is still being prepared.
        engine.finalizeStore();
        storedEngine.set(engine.getPolyglotEngine());
        // Returning true reports that the engine was kept in the static field.
        return true;
    }

    @Override
    public void onEngineClosed(EngineData engine) {
        trace(engine, "Engine %d closed.", engine.id);
    }

    /**
     * Forces and awaits the compilations asked for by the policy; returns how many call targets
     * hold valid compiled code afterwards.
     */
    private static int compile(EngineData engine, CompilePolicy policy, boolean lastTier) {
        int count = 0;
        for (OptimizedCallTarget target : engine.getCallTargets()) {
            // none and compiled cancel compilation and break. aot and executed fall through into
            // hot, so every policy except those two waits for submitted compilations.
            switch (policy) {
                case none:
                    target.cancelCompilation("engine stored with compile policy none");
                    target.invalidate("engine stored with compile policy none");
                    break;
                case compiled:
                    target.cancelCompilation("engine stored with compile policy compiled");
                    break;
                case aot:
                case executed:
                    boolean executed = target.wasExecuted();
                    // executed compiles targets that ran. Under both aot and executed, a target
                    // that never ran is compiled if prepareForAOT succeeds.
                    if ((executed && policy == CompilePolicy.executed) || (!executed && target.prepareForAOT())) {
                        target.compile(lastTier);
                    }
                    // fall through: wait for the compilations started so far
                case hot:
                    if (target.isSubmittedForCompilation()) {
                        target.waitForCompilation();
                    }
                    break;
            }
            // A target is counted only if it is still valid after this policy's steps. Under none,
            // every target has just been invalidated.
            if (target.isValid()) {
                count++;
            }
        }
        return count;
    }

    private static void trace(EngineData engine, String format, Object... args) {
        // The message is formatted only when DebugTraceCache is on, so without tracing the
        // String.format cost is never paid.
        if (engine.getEngineOptions().get(DebugTraceCache)) {
            engine.getEngineLogger().info("[engine-cache] " + String.format(format, args));
        }
    }
}
