package com.oracle.truffle.polyglot.enterprise;

import org.graalvm.nativebridge.NativeIsolate;
import org.graalvm.nativeimage.ImageInfo;

final class NativeIsolateSourceCacheGen {

    static NativeIsolateSourceCache createHSToNative(NativeIsolate isolate, long handle) {
        return new StartPoint(isolate, handle);
    }

    static NativeIsolateSourceCache createNativeToNative(NativeIsolate isolate, long handle) {
        return new StartPoint(isolate, handle);
    }

    static NativeIsolateSourceCache create(NativeIsolate isolate, long handle) {
        if (ImageInfo.inImageCode()) {
            return createNativeToNative(isolate, handle);
        } else {
            return createHSToNative(isolate, handle);
        }
    }

    /**
     * IsolateSourceCache declares no methods, so there is nothing to call into the isolate and no
     * EndPoint; the proxy keeps the guest cache alive until it is released.
     */
    private static final class StartPoint extends NativeIsolateSourceCache {

        StartPoint(NativeIsolate isolate, long handle) {
            super(isolate, handle);
        }
    }
}
