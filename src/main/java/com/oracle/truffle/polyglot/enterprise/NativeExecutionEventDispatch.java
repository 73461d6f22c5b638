/*
 * Host dispatch of execution events that happen in a polyglot isolate. Every receiver is a
 * NativeObject for the guest event. The static helpers serve the guest EndPoint: they read the
 * dispatch and receiver of the guest's own event through the management access of
 * EnterprisePolyglotImpl.instance.
 */
package com.oracle.truffle.polyglot.enterprise;

import org.graalvm.polyglot.impl.AbstractPolyglotImpl;

abstract class NativeExecutionEventDispatch extends AbstractPolyglotImpl.AbstractExecutionEventDispatch {

    NativeExecutionEventDispatch(AbstractPolyglotImpl polyglot) {
        super(polyglot);
    }

    static AbstractPolyglotImpl.AbstractExecutionEventDispatch resolveNativeDelegate(Object nativeReceiver) {
        return EnterprisePolyglotImpl.instance.getManagement().getExecutionEventDispatch(nativeReceiver);
    }

    static Object resolveReceiver(Object nativeReceiver) {
        return EnterprisePolyglotImpl.instance.getManagement().getExecutionEventReceiver(nativeReceiver);
    }
}
