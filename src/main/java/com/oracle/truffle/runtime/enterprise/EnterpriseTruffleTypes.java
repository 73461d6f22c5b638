package com.oracle.truffle.runtime.enterprise;

import com.oracle.truffle.runtime.TruffleTypes;

import java.util.Arrays;
import java.util.Objects;

/**
 * Gives the optimized runtime the types of this module that compiled guest code refers to, so that
 * the compiler can look them up by name like the runtime's own types.
 */
public final class EnterpriseTruffleTypes implements TruffleTypes {

    /**
     * The unsafe field access of this module's object model, named like the runtime names its own
     * {@code com.oracle.truffle.object.UnsafeAccess}. A name whose class this module does not hold
     * is left out.
     */
    private static final String[] TYPE_NAMES = {"com.oracle.truffle.object.enterprise.UnsafeAccess"};

    @Override
    public Class<?>[] getTypes() {
        Module module = EnterpriseTruffleTypes.class.getModule();
        return Arrays.stream(TYPE_NAMES).map(name -> Class.forName(module, name)).filter(Objects::nonNull).toArray(Class<?>[]::new);
    }
}
