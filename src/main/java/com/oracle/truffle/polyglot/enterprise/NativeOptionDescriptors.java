/*
 * Proxy for OptionDescriptors living in another isolate: a NativeObject pairing the isolate with
 * the handle. NativeOptionDescriptorsGen.StartPoint implements get and iterator.
 */
package com.oracle.truffle.polyglot.enterprise;

import org.graalvm.nativebridge.NativeIsolate;
import org.graalvm.nativebridge.NativeObject;
import org.graalvm.options.OptionDescriptors;

abstract class NativeOptionDescriptors extends NativeObject implements OptionDescriptors {

    NativeOptionDescriptors(NativeIsolate isolate, long handle) {
        super(isolate, handle);
    }
}
