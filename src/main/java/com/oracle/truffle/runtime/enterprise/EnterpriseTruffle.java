package com.oracle.truffle.runtime.enterprise;

import com.oracle.truffle.api.Truffle;
import com.oracle.truffle.runtime.OptimizedTruffleRuntime;

/**
 * Entry point for core engine related enterprise extensions.
 *
 */
public final class EnterpriseTruffle {

    private EnterpriseTruffle() {
        /* No instances allowed, use static methods to access this class. */
    }

    /**
     * Returns <code>true</code> if the currently installed Truffle runtime supports enterprise
     * features.
     */
    public static boolean supportsEnterpriseExtensions() {
        if (Truffle.getRuntime() instanceof OptimizedTruffleRuntime runtime &&
                        "enterprise".equals(runtime.getCompilerConfigurationName())) {
            return true;
        }
        return false;
    }

}
