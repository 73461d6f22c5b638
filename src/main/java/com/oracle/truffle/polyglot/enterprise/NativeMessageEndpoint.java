/*
 * Proxy for a MessageEndpoint living in another isolate (the guest peer of a message transport): a
 * NativeObject pairing the isolate with the handle. NativeMessageEndpointGen.StartPoint implements
 * the five send methods.
 */
package com.oracle.truffle.polyglot.enterprise;

import org.graalvm.nativebridge.NativeIsolate;
import org.graalvm.nativebridge.NativeObject;
import org.graalvm.polyglot.io.MessageEndpoint;

abstract class NativeMessageEndpoint extends NativeObject implements MessageEndpoint {

    NativeMessageEndpoint(NativeIsolate isolate, long handle) {
        super(isolate, handle);
    }
}
