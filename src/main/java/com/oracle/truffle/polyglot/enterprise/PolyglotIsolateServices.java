/*
 * Declares the host-to-isolate calls: initialize hands over a PolyglotHostServices, the
 * counterpart the isolate uses to reach the host, and the rest cover engine and context creation,
 * evaluation, source caching, instruments, heap dumps, memory protection queries, garbage
 * collection and notice of teardown.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.ZoneId;
import java.util.Map;

import org.graalvm.polyglot.SandboxPolicy;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;
import org.graalvm.polyglot.io.FileSystem;
import org.graalvm.polyglot.io.MessageTransport;
import org.graalvm.polyglot.io.ProcessHandler;

/**
 * Services of a polyglot isolate that the host calls.
 */
interface PolyglotIsolateServices {

    void initialize(PolyglotHostServices hostServices);

    long buildEngine(String[] permittedLanguages, SandboxPolicy sandboxPolicy, OutputStream out, OutputStream err, InputStream in, Map<String, String> options,
                    boolean allowExperimentalOptions, boolean boundEngine, MessageTransport messageInterceptor, AbstractPolyglotImpl.LogHandler logHandler, Object hostEngineReference);

    /**
     * Both createContext and parseEval take a hostThreadId and an allowHostLookup flag;
     * createContext also receives the time zone twice, as the string timeZoneId and as a ZoneId.
     */
    long createContext(Object engine, SandboxPolicy sandboxPolicy, OutputStream out, OutputStream err, InputStream in, boolean inheritIO, Object polyglotAccess, Object ioAccess,
                    FileSystem fileSystem, boolean allowNativeAccess, boolean allowCreateThread, boolean allowHostIO, boolean allowHostClassLoading, boolean allowExperimentalOptions, boolean allowValueSharing,
                    Map<String, String> options, Map<String, String[]> arguments, String[] onlyLanguages, String timeZoneId, String currentWorkingDirectory, ProcessHandler processHandler,
                    Object environmentAccess, Map<String, String> environment, ZoneId timeZone, long hostThreadId, Object hostContextReference, boolean allowHostLookup,
                    boolean createThreadAllowed, AbstractPolyglotImpl.LogHandler logHandler, Object hostCreatorIsolate);

    Object parseEval(Object context, String code, long hostThreadId, boolean allowHostLookup);

    IsolateSourceCache getSourceCache();

    void ensureInstrumentCreated(Object context, String instrumentId);

    /**
     * The only method of this interface declared to throw a checked exception, IOException.
     */
    String heapDump(String id) throws IOException;

    boolean isMemoryProtected();

    void onIsolateTearDown();

    void triggerGC();
}
