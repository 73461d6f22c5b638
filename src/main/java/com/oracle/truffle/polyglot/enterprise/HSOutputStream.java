/*
 * Guest-side proxy for an OutputStream of the host. OutputStream is a class, so the proxy holds
 * the HSPolyglotObject (the JNI reference to the host stream) in a field; HSOutputStreamGen.StartPoint
 * reads it.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.io.OutputStream;

abstract class HSOutputStream extends OutputStream {

    final HSPolyglotObject hostOutputStream;

    HSOutputStream(HSPolyglotObject hostOutputStream) {
        this.hostOutputStream = hostOutputStream;
    }
}
