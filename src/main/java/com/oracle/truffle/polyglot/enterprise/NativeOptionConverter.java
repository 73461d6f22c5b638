/*
 * Host proxy for the value converter of a guest option type: a NativeObject pairing the isolate
 * with the handle of the guest Function. NativeOptionConverterGen.StartPoint implements apply.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.util.function.Function;

import org.graalvm.nativebridge.NativeIsolate;
import org.graalvm.nativebridge.NativeObject;

abstract class NativeOptionConverter extends NativeObject implements Function<String, Object> {

    NativeOptionConverter(NativeIsolate isolate, long handle) {
        super(isolate, handle);
    }
}
