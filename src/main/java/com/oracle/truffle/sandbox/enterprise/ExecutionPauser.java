/*
 * Holds one context's pause future together with its engine, so that a low-memory trigger can
 * block until the context is paused and later resume it. Each step is logged with the trigger id.
 */
package com.oracle.truffle.sandbox.enterprise;

import com.oracle.truffle.api.CompilerDirectives;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

final class ExecutionPauser {
    private final EnterpriseEngine engine;
    private final EnterpriseContext context;
    private final Future<Void> pausedFuture;

    ExecutionPauser(EnterpriseEngine engine, EnterpriseContext context, Future<Void> pausedFuture) {
        this.engine = engine;
        this.context = context;
        this.pausedFuture = pausedFuture;
    }

    void pauseExecution(long id) {
        try {
            // Blocks the caller until the pause completes. Failure or interruption becomes an
            // internal error instead of a checked exception.
            pausedFuture.get();
        } catch (ExecutionException | InterruptedException e) {
            throw CompilerDirectives.shouldNotReachHere(e);
        }
        EnterpriseEngine.log(engine, context, "[low-memory-trigger-%d] Execution paused for context.", id);
    }

    void resumeExecution(long id) {
        // Resuming hands back the same future that pauseExecution waited on.
        context.getTruffleContext().resume(pausedFuture);
        EnterpriseEngine.log(engine, context, "[low-memory-trigger-%d] Execution resumed for context.", id);
    }

    EnterpriseContext getContext() {
        return context;
    }
}
