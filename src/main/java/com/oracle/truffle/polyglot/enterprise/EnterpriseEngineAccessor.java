package com.oracle.truffle.polyglot.enterprise;

import com.oracle.truffle.api.impl.Accessor;

/**
 * Access to the engine internals for the code of the polyglot isolate. The library accepts an
 * accessor only under this class name.
 */
final class EnterpriseEngineAccessor extends Accessor {

    static final EnterpriseEngineAccessor ACCESSOR = new EnterpriseEngineAccessor();
    static final Accessor.EngineSupport ENGINE = ACCESSOR.engineSupport();

    private EnterpriseEngineAccessor() {
    }
}
