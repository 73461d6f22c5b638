/*
 * Tests the sandbox instrument's limits on CPU time, heap memory and active threads, and its
 * refusal of malformed limit values. Each limit test hands its context to assertResourceExhausted.
 * The helper evaluates the script, then polls with trivial evaluations until a resource-exhausted
 * PolyglotException carries the expected message, and finally closes the context. For that reason,
 * these contexts are not built in try-with-resources.
 */
package com.oracle.truffle.sandbox.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.PolyglotException;
import org.junit.Test;

public class SandboxInstrumentTest {

    /**
     * Runs the script, then polls the context, until the context is cancelled with the message.
     */
    private static void assertResourceExhausted(Context context, String script, String message) {
        try {
            context.eval("js", script);
            // The loop ends only by an exception; the test timeout bounds it.
            while (true) {
                // Each poll waits 10 ms, so the loop sleeps instead of spinning.
                Thread.sleep(10);
                context.eval("js", "0");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } catch (PolyglotException e) {
            assertTrue(e.toString(), e.isResourceExhausted());
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
        // Closing a cancelled context may itself throw. A resource-exhausted exception is accepted
        // there, and any other kind fails the assertion.
        try {
            context.close();
        } catch (PolyglotException e) {
            assertTrue(e.isResourceExhausted());
        }
    }

    @Test(timeout = 20000)
    public void testCPUTimeLimit() {
        Context context = Context.newBuilder("js").option("sandbox.MaxCPUTime", "500ms").build();
        assertResourceExhausted(context, "while (true) {}", "CPU time limit of 500ms exceeded");
    }

    @Test(timeout = 60000)
    public void testHeapMemoryLimit() {
        try (Context context = Context.newBuilder("js").option("sandbox.MaxHeapMemory", "10MB").build()) {
            // Each iteration adds 1000 / 1000 = 1, so 5000 iterations give 5000. Arrays that are
            // dropped after use stay under the 10MB limit.
            assertEquals(5000, context.eval("js", "let n = 0; for (let i = 0; i < 5000; i++) { n += new Array(1000).fill(i).length / 1000; } n").asInt());
        }
        Context context = Context.newBuilder("js").option("sandbox.MaxHeapMemory", "10MB").build();
        // 10MB is reported as 10 * 1024 * 1024 = 10485760 bytes.
        assertResourceExhausted(context, "const a = []; while (true) { a.push(new Array(1000).fill(1)); }", "heap memory limit of 10485760 bytes exceeded");
        // retained at once, so mostly measured and cancelled after the evaluation returned
        Context idle = Context.newBuilder("js").option("sandbox.MaxHeapMemory", "10MB").build();
        // 12 * 1024 * 1024 bytes are kept reachable by a global, which is above the 10485760
        // limit.
        assertResourceExhausted(idle, "globalThis.b = new ArrayBuffer(12 * 1024 * 1024); 0", "heap memory limit of 10485760 bytes exceeded");
    }

    @Test(timeout = 60000)
    public void testPriorityRestoredAfterMeasure() throws InterruptedException {
        // 100MB limit, with the low-memory trigger turned off.
        try (Context context = Context.newBuilder("js").option("sandbox.MaxHeapMemory", "100MB").option("sandbox.UseLowMemoryTrigger", "false").build()) {
            // many small objects retained, then more than the limit allocated: measured for a while
            context.eval("js", "globalThis.keep = []; for (let i = 0; i < 1000000; i++) { keep.push({a: i}); } for (let i = 0; i < 20; i++) { new Array(1000000).fill(i); } 0");
            Thread thread = Thread.currentThread();
            boolean throttled = false;
            while (!throttled) {
                context.enter();
                // A lowered priority on enter shows the thread was throttled while the heap was
                // measured.
                throttled = thread.getPriority() == Thread.MIN_PRIORITY;
                // entered while measured, left after the measure
                Thread.sleep(throttled ? 2000 : 5);
                context.leave();
                // After every leave, throttled or not, the priority must be back to normal.
                assertEquals(Thread.NORM_PRIORITY, thread.getPriority());
            }
        }
    }

    @Test(timeout = 20000)
    public void testThreadLimit() throws Exception {
        Context context = Context.newBuilder("js").option("sandbox.MaxThreads", "1").build();
        // The latch makes sure the first thread holds the context before the second one tries to
        // enter.
        CountDownLatch entered = new CountDownLatch(1);
        CompletableFuture<Void> first = CompletableFuture.runAsync(() -> {
            context.enter();
            entered.countDown();
            try {
                // ended early by the cancellation, which interrupts the entered threads
                Thread.sleep(10000);
            } catch (InterruptedException e) {
            }
            context.leave();
        });
        entered.await();
        try {
            // join wraps the second thread's failure in a CompletionException, so its cause is
            // checked.
            CompletableFuture.runAsync(context::enter).join();
            fail("second thread entered");
        } catch (CompletionException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof PolyglotException && ((PolyglotException) e.getCause()).isResourceExhausted());
        }
        // The sleep in the first thread ends by interruption or by time, and it leaves the context
        // either way.
        first.join();
        // The thread-limit violation cancels the whole context, so even evaluating 1 fails, and
        // the message reports a limit of 1 and 2 active threads.
        assertResourceExhausted(context, "1", "Maximum number of active threads 1 exceeded. Active threads: 2.");
    }

    @Test
    public void testMalformedValues() {
        // Each triple is an option, a malformed value and a fragment of the expected message. 0 is
        // refused as a thread count.
        String[][] values = {{"sandbox.MaxCPUTime", "abc", "Invalid time 'abc'"}, {"sandbox.MaxHeapMemory", "50XB", "Invalid size '50XB'"}, {"sandbox.MaxThreads", "0", "Invalid count '0'"}};
        for (String[] value : values) {
            try {
                // close runs only if the build wrongly succeeds.
                Context.newBuilder("js").option(value[0], value[1]).build().close();
                fail(value[0]);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(value[2]));
            }
        }
    }
}
