/*
 * Base instrument dispatch for native instruments. Subclasses supply the option descriptors,
 * lookup always yields null, and the static helpers use the API access of
 * EnterprisePolyglotImpl.instance to fetch an instrument's dispatch or receiver, or to wrap a
 * receiver as a new instrument.
 */
package com.oracle.truffle.polyglot.enterprise;

import org.graalvm.options.OptionDescriptors;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;

abstract class NativeInstrumentDispatch extends AbstractPolyglotImpl.AbstractInstrumentDispatch {

    NativeInstrumentDispatch(AbstractPolyglotImpl polyglot) {
        super(polyglot);
    }

    @Override
    public abstract OptionDescriptors getOptions(Object instrumentReceiver);

    // Service lookup is not supported for native instruments.
    public final <T> T lookup(Object instrumentReceiver, Class<T> type) {
        return null;
    }

    static AbstractPolyglotImpl.AbstractInstrumentDispatch resolveNativeDelegate(Object originalReceiver) {
        return EnterprisePolyglotImpl.instance.getAPIAccess().getInstrumentDispatch(originalReceiver);
    }

    static Object resolveReceiver(Object originalInstrument) {
        return EnterprisePolyglotImpl.instance.getAPIAccess().getInstrumentReceiver(originalInstrument);
    }

    /**
     * The new instrument pairs originalReceiver with the host instrument dispatch, not with a
     * NativeInstrumentDispatch.
     */
    static Object create(Object originalReceiver) {
        return EnterprisePolyglotImpl.instance.getAPIAccess().newInstrument(EnterprisePolyglotImpl.instance.getHostInstrumentDispatch(), originalReceiver);
    }
}
