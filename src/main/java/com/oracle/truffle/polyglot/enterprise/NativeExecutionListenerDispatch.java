/*
 * Host dispatch of execution listeners attached in a polyglot isolate. The receiver is a
 * NativeObject for the guest listener; closing goes to the isolate through closeExecutionListenerImpl.
 * The static helpers serve the guest EndPoint: they read the dispatch and receiver of the guest's
 * own listener through the management access of EnterprisePolyglotImpl.instance.
 */
package com.oracle.truffle.polyglot.enterprise;

import org.graalvm.polyglot.impl.AbstractPolyglotImpl;

abstract class NativeExecutionListenerDispatch extends AbstractPolyglotImpl.AbstractExecutionListenerDispatch {

    NativeExecutionListenerDispatch(AbstractPolyglotImpl polyglot) {
        super(polyglot);
    }

    @Override
    public final void closeExecutionListener(Object receiver) {
        closeExecutionListenerImpl(receiver);
    }

    abstract void closeExecutionListenerImpl(Object receiver);

    static AbstractPolyglotImpl.AbstractExecutionListenerDispatch resolveNativeDelegate(Object nativeReceiver) {
        return EnterprisePolyglotImpl.instance.getManagement().getExecutionListenerDispatch(nativeReceiver);
    }

    static Object resolveReceiver(Object nativeReceiver) {
        return EnterprisePolyglotImpl.instance.getManagement().getExecutionListenerReceiver(nativeReceiver);
    }
}
