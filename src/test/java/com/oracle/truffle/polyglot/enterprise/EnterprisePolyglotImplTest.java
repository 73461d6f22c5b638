/*
 * Tests the enterprise polyglot implementation in two ways: through the public Context and Engine
 * builders, and by driving its isolate dispatch classes directly. Each option test builds a
 * JavaScript context from an option map. It then checks that the context evaluates, or, through
 * assertBuildFails, that building throws with every expected fragment in the message. The isolate
 * tests first create and close a default engine, so the implementation is loaded before
 * EnterprisePolyglotImpl.instance is used. They then feed NativeEngineDispatch and the
 * HSLogHandlerGen end point a JNIConfig built from lambdas and hand-written bytes.
 */
package com.oracle.truffle.polyglot.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.JNIConfig;
import org.graalvm.nativebridge.NativeIsolate;
import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl.LogHandler;
import org.junit.Test;

public class EnterprisePolyglotImplTest {

    /**
     * Without an isolate the engine is the core one: JavaScript runs, and the isolate options are
     * known and take their boundary values.
     */
    @Test
    public void engineWithoutIsolateRunsJavaScript() {
        // The library path does not exist, yet the build succeeds, so with SpawnIsolate false the
        // isolate options are parsed but no library is looked for. 32MB and 1B are accepted here,
        // while badOptionValuesAreRefused shows that 16MB and 0 are refused.
        try (Context context = Context.newBuilder("js").allowExperimentalOptions(true).options(Map.of(
                        "engine.SpawnIsolate", "false",
                        "engine.MaxIsolateMemory", "32MB",
                        "engine.HostCallStackHeadRoom", "1B",
                        "engine.UntrustedCodeMitigation", "software",
                        "engine.IsolateMemoryProtection", "true",
                        "engine.IsolateLibrary", "/no/such/library.so",
                        "engine.IsolateOption.MaxHeapSize", "64m")).build()) {
            // 6 * 7 gives 42, evaluated by the core engine.
            assertEquals(42, context.eval("js", "6 * 7").asInt());
            // A key below the engine.IsolateOption map still resolves to a descriptor, so the
            // option is known without an isolate.
            assertNotNull(context.getEngine().getOptions().get("engine.IsolateOption.MaxHeapSize"));
        }
    }

    @Test
    public void badOptionValuesAreRefused() {
        // Each pair is an option and a value it must refuse: a size below 32MB, a size that is not
        // a number, a zero head room and an unknown mitigation mode.
        String[][] cases = {
                        {"engine.MaxIsolateMemory", "16MB"},
                        {"engine.MaxIsolateMemory", "lots"},
                        {"engine.HostCallStackHeadRoom", "0"},
                        {"engine.UntrustedCodeMitigation", "foo"},
        };
        // With SpawnIsolate true and no library set, these messages must still name the option and
        // its value, so value checks come before the missing-library error.
        for (String spawn : new String[]{"false", "true"}) {
            for (String[] c : cases) {
                // A new mutable copy per case, because Map.of is immutable, and so that one case's
                // bad option does not carry into the next.
                Map<String, String> options = new HashMap<>(Map.of("engine.SpawnIsolate", spawn));
                options.put(c[0], c[1]);
                assertBuildFails(options, c[0] + " (SpawnIsolate=" + spawn + ")", c[0], c[1]);
            }
            // the framework's Boolean type refuses it, with a message that does not name the option
            assertBuildFails(Map.of("engine.SpawnIsolate", spawn, "engine.IsolateMemoryProtection", "yes"), "engine.IsolateMemoryProtection (SpawnIsolate=" + spawn + ")", "'yes'");
        }
        // A language list with an empty entry between two commas is refused.
        assertBuildFails(Map.of("engine.SpawnIsolate", "js,,python"), "language list", "engine.SpawnIsolate", "js,,python");
    }

    @Test
    public void spawnIsolateNeedsALoadableLibrary() throws IOException {
        // Spawning without engine.IsolateLibrary fails before any file is touched.
        assertBuildFails(Map.of("engine.SpawnIsolate", "true"), "no library", "engine.IsolateLibrary is not set");
        Path dir = Files.createTempDirectory("isolate-library");
        try {
            Path missing = dir.resolve("missing.so");
            // SpawnIsolate also takes a language list such as js. The path is only resolved, never
            // created, so the error must name it and say it does not exist.
            assertBuildFails(Map.of("engine.SpawnIsolate", "js", "engine.IsolateLibrary", missing.toString()), "missing library", missing.toString(), "does not exist");
            // This file exists and ends in .so but holds plain text, so it fails at the
            // loadability check rather than the existence check.
            Path notALibrary = Files.writeString(dir.resolve("text.so"), "not a library");
            assertBuildFails(Map.of("engine.SpawnIsolate", "true", "engine.IsolateLibrary", notALibrary.toString()), "text file", notALibrary.toString(),
                            "not a loadable polyglot isolate library");
        } finally {
            // Reverse order puts each child path before its parent, so the files are deleted
            // before the directory that holds them.
            Files.walk(dir).sorted((a, b) -> b.compareTo(a)).forEach((p) -> p.toFile().delete());
        }
    }

    /**
     * Closing a context of an isolate engine releases its guest handle, which is then never sent
     * into the isolate again.
     */
    @Test
    public void closedIsolateContextRefusesEvaluation() {
        Engine.create().close();
        List<Long> released = new ArrayList<>();
        // Attaching always yields thread 1. Detach and shutdown do nothing, and each released
        // handle is recorded so the test can see what closing sends.
        JNIConfig config = JNIConfig.newBuilder().setAttachThreadAction((id) -> 1L).setDetachThreadAction((thread) -> 0L).setShutDownIsolateAction((id, thread) -> 0L)
                        .setReleaseNativeObjectAction((thread, handle) -> {
                            released.add(handle);
                            return 0L;
                        }).build();
        NativeEngineDispatch.IsolateEngine engine = new NativeEngineDispatch.IsolateEngine(NativeIsolate.forIsolateId(4242L, config), 2L, null, false);
        // Context handle 3 belongs to engine handle 2; only the context's handle is expected among
        // the released ones.
        NativeEngineDispatch.IsolateContext context = new NativeEngineDispatch.IsolateContext(engine, 3L, false);
        NativeEngineDispatch.IsolateContextDispatch dispatch = new NativeEngineDispatch.IsolateContextDispatch(EnterprisePolyglotImpl.instance);
        // Closing the context releases handle 3 once and leaves the engine's handle 2 alone, so
        // released is exactly [3].
        dispatch.close(context, false);
        assertEquals(List.of(3L), released);
        assertThrows(IllegalStateException.class, () -> dispatch.eval(context, "js", Source.create("js", "1")));
    }

    /**
     * A record that the guest logs reaches a stream handler of the host, formatted as the engine
     * formats its own.
     */
    @Test
    public void guestLogRecordReachesHostStream() throws ReflectiveOperationException {
        Engine.create().close();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The handler writes formatted records into the in-memory stream.
        LogHandler handler = (LogHandler) EnterprisePolyglotImpl.instance.newLogHandler(stream);
        // as HSLogHandlerGen.StartPoint writes it: no source class or method, no parameters
        BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.create();
        // Fields are written in the order the end point reads them, starting with the level as its
        // int value (800 for INFO).
        out.writeInt(Level.INFO.intValue());
        out.writeTypedValue("js");
        out.writeTypedValue("hello");
        out.writeTypedValue(null);
        out.writeTypedValue(null);
        out.writeUTF("DEFAULT");
        out.writeInt(-1);
        out.writeLong(0L);
        out.writeInt(0);
        out.writeBoolean(false);
        // EndPoint is nested in the generated class, so it is looked up by its binary name with $
        // and made accessible before the static call with a null receiver.
        Method publish = Class.forName(HSLogHandlerGen.class.getName() + "$EndPoint").getDeclaredMethod("publish", LogHandler.class, byte[].class);
        publish.setAccessible(true);
        publish.invoke(null, handler, out.getArray());
        // Flushed before reading, so anything buffered reaches the stream.
        handler.flush();
        // The expected form is the logger name in brackets, the level, a colon and the message,
        // ending with the platform line separator.
        assertEquals("[js] INFO: hello" + System.lineSeparator(), stream.toString());
    }

    /**
     * Passes only if building throws IllegalArgumentException or PolyglotException and every
     * fragment appears in the message. With no fragments, only the throw is checked.
     */
    private static void assertBuildFails(Map<String, String> options, String label, String... expectedInMessage) {
        try (Context context = Context.newBuilder("js").allowExperimentalOptions(true).options(options).build()) {
            // fail throws an AssertionError, which neither catch clause takes, so a successful
            // build fails the test after the context is closed.
            fail(label + ": the context was built");
        } catch (IllegalArgumentException | org.graalvm.polyglot.PolyglotException e) {
            for (String expected : expectedInMessage) {
                assertTrue(label + ": " + e.getMessage(), e.getMessage().contains(expected));
            }
        }
    }
}
