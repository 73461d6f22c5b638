/*
 * Tests the debug engine cache. Every engine traces cache work into a byte stream, and the test
 * reads those messages back. In the first test, an engine with DebugCacheStore is closed before
 * the next engine, with DebugCacheLoad, is built, and the store message is checked in between. In
 * the second test, the DebugCacheCompile policy sets how many call targets are compiled before
 * storing.
 */
package com.oracle.truffle.runtime.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.Source;
import org.junit.Test;

public class DebugEngineCacheSupportTest {

    private static final Source SOURCE = Source.create("js", "function inc(x) { return x + 1; }; inc");

    /**
     * Extra options come as name and value pairs. An odd count makes options[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private static Engine engine(ByteArrayOutputStream log, String... options) {
        Engine.Builder builder = Engine.newBuilder("js").allowExperimentalOptions(true).option("engine.DebugTraceCache", "true").logHandler(log);
        for (int i = 0; i < options.length; i += 2) {
            builder.option(options[i], options[i + 1]);
        }
        return builder.build();
    }

    private static void run(Engine engine, int times) {
        try (Context context = Context.newBuilder("js").engine(engine).build()) {
            for (int i = 0; i < times; i++) {
                // inc returns its argument plus one, so call i yields i + 1, for example 0 gives
                // 1.
                assertEquals(i + 1, context.eval(SOURCE).execute(i).asInt());
            }
        }
    }

    @Test
    public void storedEngineIsLoadedByTheNextEngine() {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try (Engine engine = engine(log, "engine.DebugCacheStore", "true")) {
            run(engine, 10);
        }
        assertTrue(log.toString(), log.toString().contains("Storing engine"));
        // The same stream is reused, so later checks see both engines' messages.
        try (Engine engine = engine(log, "engine.DebugCacheLoad", "true")) {
            // The source run by the storing engine is already cached in the loading engine before
            // any evaluation.
            assertTrue(engine.getCachedSources().contains(SOURCE));
            run(engine, 1);
        }
        assertTrue(log.toString(), log.toString().contains("Loaded the stored engine"));
        assertTrue(log.toString(), log.toString().contains("closed"));
    }

    @Test
    public void compilePolicyDecidesWhatIsCompiledBeforeStoring() {
        ByteArrayOutputStream executed = new ByteArrayOutputStream();
        try (Engine engine = engine(executed, "engine.DebugCacheStore", "true", "engine.DebugCacheCompile", "executed", "engine.DebugCacheCompileUseLastTier", "false",
                        "engine.DebugCachePreinitializeContext", "false")) {
            run(engine, 1);
        }
        // (?s) lets .* cross line breaks. The count must be 1 or more with no leading zero.
        assertTrue(executed.toString(), executed.toString().matches("(?s).*Compiled [1-9]\\d* call targets.*"));
        ByteArrayOutputStream none = new ByteArrayOutputStream();
        // One engine loads and stores again; with policy none, it reports 0 compiled call targets.
        try (Engine engine = engine(none, "engine.DebugCacheLoad", "true", "engine.DebugCacheStore", "true", "engine.DebugCacheCompile", "none")) {
            run(engine, 1);
        }
        assertTrue(none.toString(), none.toString().contains("Compiled 0 call targets"));
    }
}
