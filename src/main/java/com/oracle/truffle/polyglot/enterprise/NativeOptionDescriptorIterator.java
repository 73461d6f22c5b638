/*
 * Proxy for an iterator of option descriptors living in another isolate: a NativeObject pairing
 * the isolate with the handle. NativeOptionDescriptorIteratorGen.StartPoint implements hasNext and
 * next.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.util.Iterator;

import org.graalvm.nativebridge.NativeIsolate;
import org.graalvm.nativebridge.NativeObject;
import org.graalvm.options.OptionDescriptor;

abstract class NativeOptionDescriptorIterator extends NativeObject implements Iterator<OptionDescriptor> {

    NativeOptionDescriptorIterator(NativeIsolate isolate, long handle) {
        super(isolate, handle);
    }
}
