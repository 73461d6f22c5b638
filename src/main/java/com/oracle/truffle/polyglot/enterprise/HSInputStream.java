/*
 * Guest-side proxy for an InputStream of the host. InputStream is a class, so the proxy holds the
 * HSPolyglotObject (the JNI reference to the host stream) in a field; HSInputStreamGen.StartPoint
 * reads it.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.io.InputStream;

abstract class HSInputStream extends InputStream {

    final HSPolyglotObject hostInputStream;

    HSInputStream(HSPolyglotObject hostInputStream) {
        this.hostInputStream = hostInputStream;
    }
}
