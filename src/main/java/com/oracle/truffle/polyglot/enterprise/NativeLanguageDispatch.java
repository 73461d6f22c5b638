/*
 * Host dispatch of languages that live in a polyglot isolate. The receiver is a NativeObject for
 * the guest language. The static helpers use the API access of EnterprisePolyglotImpl.instance to
 * fetch a language's dispatch or receiver (guest side), or to wrap a receiver as a new host
 * language (host side).
 */
package com.oracle.truffle.polyglot.enterprise;

import org.graalvm.polyglot.impl.AbstractPolyglotImpl;

abstract class NativeLanguageDispatch extends AbstractPolyglotImpl.AbstractLanguageDispatch {

    NativeLanguageDispatch(AbstractPolyglotImpl polyglot) {
        super(polyglot);
    }

    static AbstractPolyglotImpl.AbstractLanguageDispatch resolveNativeDelegate(Object originalReceiver) {
        return EnterprisePolyglotImpl.instance.getAPIAccess().getLanguageDispatch(originalReceiver);
    }

    static Object resolveReceiver(Object originalLanguage) {
        return EnterprisePolyglotImpl.instance.getAPIAccess().getLanguageReceiver(originalLanguage);
    }

    static Object create(Object originalReceiver) {
        return EnterprisePolyglotImpl.instance.getAPIAccess().newLanguage(EnterprisePolyglotImpl.instance.getHostLanguageDispatch(), originalReceiver);
    }
}
