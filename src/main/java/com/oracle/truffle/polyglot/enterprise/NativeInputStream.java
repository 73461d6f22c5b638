/*
 * Proxy for an InputStream living in another isolate. InputStream is a class, so the proxy holds
 * the NativeObject (isolate and handle) in a field; NativeInputStreamGen.StartPoint reads it.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.io.InputStream;

import org.graalvm.nativebridge.NativeObject;

abstract class NativeInputStream extends InputStream {

    final NativeObject isolateInputStream;

    NativeInputStream(NativeObject isolateInputStream) {
        this.isolateInputStream = isolateInputStream;
    }
}
