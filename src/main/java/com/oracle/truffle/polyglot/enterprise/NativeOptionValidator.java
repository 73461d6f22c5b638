/*
 * Host proxy for the validator of a guest option type: a NativeObject pairing the isolate with the
 * handle of the guest Consumer. NativeOptionValidatorGen.StartPoint implements accept.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.util.function.Consumer;

import org.graalvm.nativebridge.NativeIsolate;
import org.graalvm.nativebridge.NativeObject;

abstract class NativeOptionValidator extends NativeObject implements Consumer<Object> {

    NativeOptionValidator(NativeIsolate isolate, long handle) {
        super(isolate, handle);
    }
}
