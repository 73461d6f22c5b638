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

    void initialize(PolyglotHostServices p1);

    long buildEngine(String[] p1, SandboxPolicy p2, OutputStream p3, OutputStream p4, InputStream p5, Map<String, String> p6, boolean p7, boolean p8, MessageTransport p9,
                    AbstractPolyglotImpl.LogHandler p10, Object p11);

    long createContext(Object p1, SandboxPolicy p2, OutputStream p3, OutputStream p4, InputStream p5, boolean p6, Object p7, Object p8, FileSystem p9,
                    boolean p10, boolean p11, boolean p12, boolean p13, boolean p14, boolean p15,
                    Map<String, String> p16, Map<String, String[]> p17, String[] p18, String p19, String p20, ProcessHandler p21,
                    Object p22, Map<String, String> p23, ZoneId p24, long p25, Object p26, boolean p27,
                    boolean p28, AbstractPolyglotImpl.LogHandler p29, Object p30);

    Object parseEval(Object p1, String p2, long p3, boolean p4);

    IsolateSourceCache getSourceCache();

    void ensureInstrumentCreated(Object p1, String p2);

    String heapDump(String p1) throws IOException;

    boolean isMemoryProtected();

    void onIsolateTearDown();

    void triggerGC();
}
