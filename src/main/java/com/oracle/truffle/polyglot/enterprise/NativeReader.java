/*
 * Proxy for a Reader living in another isolate. Reader is a class, so the proxy holds the
 * NativeObject (isolate and handle) in a field; NativeReaderGen.StartPoint reads it.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.io.Reader;

import org.graalvm.nativebridge.NativeObject;

abstract class NativeReader extends Reader {

    final NativeObject isolateReader;

    NativeReader(NativeObject isolateReader) {
        this.isolateReader = isolateReader;
    }
}
