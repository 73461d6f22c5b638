/*
 * Proxy for an OutputStream living in another isolate. OutputStream is a class, so the proxy holds
 * the NativeObject (isolate and handle) in a field; NativeOutputStreamGen.StartPoint reads it.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.io.OutputStream;

import org.graalvm.nativebridge.NativeObject;

abstract class NativeOutputStream extends OutputStream {

    final NativeObject isolateOutputStream;

    NativeOutputStream(NativeObject isolateOutputStream) {
        this.isolateOutputStream = isolateOutputStream;
    }
}
