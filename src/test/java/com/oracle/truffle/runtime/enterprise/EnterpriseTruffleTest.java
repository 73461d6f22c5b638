/*
 * Checks that enterprise extensions are reported exactly when the installed compiler configuration
 * is named enterprise. Also checks that the runtime's lookup types include UnsafeAccess from the
 * object model package.
 */
package com.oracle.truffle.runtime.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.oracle.truffle.api.Truffle;
import com.oracle.truffle.runtime.OptimizedTruffleRuntime;

public class EnterpriseTruffleTest {

    @Test
    public void enterpriseExtensionsFollowTheInstalledCompiler() {
        assertTrue(Truffle.getRuntime().getName(), Truffle.getRuntime() instanceof OptimizedTruffleRuntime);
        String configuration = ((OptimizedTruffleRuntime) Truffle.getRuntime()).getCompilerConfigurationName();
        // The configuration name is the failure message, and both sides must agree whether it
        // equals enterprise.
        assertEquals(configuration, "enterprise".equals(configuration), EnterpriseTruffle.supportsEnterpriseExtensions());
    }

    @Test
    public void runtimeLooksUpTheObjectModelTypes() {
        // Skipped unless this test's module contains the object model package.
        assumeTrue(EnterpriseTruffleTest.class.getModule().getPackages().contains("com.oracle.truffle.object.enterprise"));
        List<String> names = new ArrayList<>();
        ((OptimizedTruffleRuntime) Truffle.getRuntime()).getLookupTypes().forEach(type -> names.add(type.getName()));
        assertTrue(names.toString(), names.contains("com.oracle.truffle.object.enterprise.UnsafeAccess"));
    }
}
