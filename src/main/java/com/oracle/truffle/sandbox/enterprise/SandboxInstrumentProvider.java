/*
 * Registers the instrument under the id "sandbox" with the UNTRUSTED sandbox policy, and creates
 * SandboxInstrument instances on request without offering any services.
 */
package com.oracle.truffle.sandbox.enterprise;

import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.instrumentation.TruffleInstrument.Registration;
import com.oracle.truffle.api.instrumentation.provider.TruffleInstrumentProvider;

import java.util.Collection;
import java.util.List;

import org.graalvm.polyglot.SandboxPolicy;

@GeneratedBy(SandboxInstrument.class)
@Registration(id = SandboxInstrument.ID, name = "Sandbox", sandbox = SandboxPolicy.UNTRUSTED)
public final class SandboxInstrumentProvider extends TruffleInstrumentProvider {

    @Override
    protected String getInstrumentClassName() {
        // The class name is plain text, so renaming or moving SandboxInstrument means updating it
        // here.
        return "com.oracle.truffle.sandbox.enterprise.SandboxInstrument";
    }

    @Override
    protected Object create() {
        return new SandboxInstrument();
    }

    @Override
    protected Collection<String> getServicesClassNames() {
        return List.of();
    }
}
