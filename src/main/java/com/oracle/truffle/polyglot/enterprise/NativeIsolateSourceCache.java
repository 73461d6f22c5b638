/*
 * Host proxy for the source cache of a polyglot isolate: a NativeObject pairing the isolate with
 * the handle of the guest IsolateSourceCache.
 */
package com.oracle.truffle.polyglot.enterprise;

import org.graalvm.nativebridge.NativeIsolate;
import org.graalvm.nativebridge.NativeObject;

abstract class NativeIsolateSourceCache extends NativeObject implements IsolateSourceCache {

    NativeIsolateSourceCache(NativeIsolate isolate, long handle) {
        super(isolate, handle);
    }
}
