/*
 * Abstract base that joins NativeObject, which holds an isolate and a handle, with the
 * PolyglotIsolateServices interface. Every interface method is declared abstract again with no
 * added behavior, so a concrete subclass must implement each one. The constructor only passes the
 * isolate and handle up to NativeObject.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.ZoneId;
import java.util.Map;

import org.graalvm.nativebridge.NativeIsolate;
import org.graalvm.nativebridge.NativeObject;
import org.graalvm.polyglot.SandboxPolicy;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;
import org.graalvm.polyglot.io.FileSystem;
import org.graalvm.polyglot.io.MessageTransport;
import org.graalvm.polyglot.io.ProcessHandler;

abstract class NativePolyglotIsolateServices extends NativeObject implements PolyglotIsolateServices {

    NativePolyglotIsolateServices(NativeIsolate isolate, long nativeHandle) {
        super(isolate, nativeHandle);
    }

    @Override
    public abstract void initialize(PolyglotHostServices p1);

    /**
     * Parameters are named only by position, so a subclass must keep this exact order when it
     * implements the method.
     */
    @Override
    public abstract long buildEngine(String[] p1, SandboxPolicy p2, OutputStream p3, OutputStream p4, InputStream p5, Map<String, String> p6, boolean p7, boolean p8, MessageTransport p9,
                    AbstractPolyglotImpl.LogHandler p10, Object p11);

    /**
     * Takes thirty positional parameters in a fixed order; swapping two of the same type, such as
     * the boolean runs, would still compile but pass values to the wrong places.
     */
    @Override
    public abstract long createContext(Object p1, SandboxPolicy p2, OutputStream p3, OutputStream p4, InputStream p5, boolean p6, Object p7, Object p8, FileSystem p9,
                    boolean p10, boolean p11, boolean p12, boolean p13, boolean p14, boolean p15,
                    Map<String, String> p16, Map<String, String[]> p17, String[] p18, String p19, String p20, ProcessHandler p21,
                    Object p22, Map<String, String> p23, ZoneId p24, long p25, Object p26, boolean p27,
                    boolean p28, AbstractPolyglotImpl.LogHandler p29, Object p30);

    @Override
    public abstract Object parseEval(Object p1, String p2, long p3, boolean p4);

    /**
     * Also declared abstract, so subclasses must provide the IsolateSourceCache themselves.
     */
    @Override
    public abstract IsolateSourceCache getSourceCache();

    @Override
    public abstract void ensureInstrumentCreated(Object p1, String p2);
}
