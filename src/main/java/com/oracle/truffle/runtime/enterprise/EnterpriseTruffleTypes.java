package com.oracle.truffle.runtime.enterprise;

import com.oracle.truffle.runtime.TruffleTypes;

/**
 * Gives the optimized runtime the types of this module that compiled guest code refers to, so that
 * the compiler can look them up by name like the runtime's own types.
 */
public final class EnterpriseTruffleTypes implements TruffleTypes {

    /**
     * The unsafe field access of this module's object model, named like the runtime names its own
     * {@code com.oracle.truffle.object.UnsafeAccess}.
     */
    private static final Class<?>[] TYPES = {Class.forName(EnterpriseTruffleTypes.class.getModule(), "com.oracle.truffle.object.enterprise.UnsafeAccess")};

    @Override
    public Class<?>[] getTypes() {
        return TYPES;
    }
}
