package com.oracle.truffle.polyglot.enterprise;

import com.oracle.truffle.api.exception.AbstractTruffleException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

/**
 * A host exception thrown into guest code of the polyglot isolate. Guest languages catch and
 * rethrow it as this exception; every other interop message goes to the host exception object
 * through {@link #reference}.
 */
@ExportLibrary(value = InteropLibrary.class, delegateTo = "reference")
@SuppressWarnings("serial")
final class HSTruffleException extends AbstractTruffleException {

    final HSTruffleObject reference;

    HSTruffleException(HSTruffleObject reference) {
        this.reference = reference;
    }

    @ExportMessage
    boolean isException() {
        return true;
    }

    @ExportMessage
    RuntimeException throwException() {
        return this;
    }
}
