/*
 * attachPolyglotThread and detachPolyglotThread take the same three stack-limit arguments in the
 * same order; the remaining methods are queries answering with a boolean or, for
 * retrieveHostStackOverflowLimit, a long.
 */
package com.oracle.truffle.polyglot.enterprise;

import org.graalvm.polyglot.io.FileSystem;
import org.graalvm.polyglot.io.ProcessHandler;

/**
 * Services of the host process that the polyglot isolate calls back into.
 */
interface PolyglotHostServices {

    void attachPolyglotThread(long committedHostStackOverflowLimit, long hostStackOverflowLimit, long hardOverflowLimit);

    void detachPolyglotThread(long committedHostStackOverflowLimit, long hostStackOverflowLimit, long hardOverflowLimit);

    boolean isDefaultProcessHandler(ProcessHandler handler);

    boolean isInCurrentEngineHostCallback(long isolateThread, long currentObject);

    boolean isInternalFileSystem(FileSystem fileSystem);

    long retrieveHostStackOverflowLimit();
}
