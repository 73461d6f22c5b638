/*
 * Describes the four sandbox options to the option system, building each descriptor from its
 * SandboxInstrument key with help text, usage syntax, the user category and stable status. get
 * looks an option up by its full prefixed name and returns null for any other name. iterator
 * builds the same four descriptors in a fixed order, and getSandboxPolicy gives UNTRUSTED for
 * each. Descriptors are built anew on every call, and get and iterator repeat the same text, so a
 * change to any option has to be made in both places.
 */
package com.oracle.truffle.sandbox.enterprise;

import com.oracle.truffle.api.TruffleOptionDescriptors;
import com.oracle.truffle.api.dsl.GeneratedBy;

import java.util.Arrays;
import java.util.Iterator;

import org.graalvm.options.OptionCategory;
import org.graalvm.options.OptionDescriptor;
import org.graalvm.options.OptionStability;
import org.graalvm.polyglot.SandboxPolicy;

/**
 * Ties these descriptors to SandboxInstrument, whose option keys they describe.
 */
@GeneratedBy(SandboxInstrument.class)
final class SandboxInstrumentOptionDescriptors implements TruffleOptionDescriptors {

    /**
     * Names carry the instrument id as a "sandbox." prefix, so a bare "MaxCPUTime" returns null.
     */
    @Override
    public OptionDescriptor get(String optionName) {
        switch (optionName) {
            case "sandbox.MaxCPUTime":
                return OptionDescriptor.newBuilder(SandboxInstrument.MaxCPUTime, "sandbox.MaxCPUTime").deprecated(false).help("Limits the CPU time a context may spend running guest code, summed over its threads. When exceeded, the context is cancelled. Not limited by default. Example: 500ms.").usageSyntax("[1, inf)ms|s|m|h|d").category(OptionCategory.USER).stability(OptionStability.STABLE).build();
            case "sandbox.MaxHeapMemory":
                return OptionDescriptor.newBuilder(SandboxInstrument.MaxHeapMemory, "sandbox.MaxHeapMemory").deprecated(false).help("Limits the heap memory a context may retain. When exceeded, the context is cancelled. Not limited by default. Example: 50MB.").usageSyntax("[1, inf)B|KB|MB|GB").category(OptionCategory.USER).stability(OptionStability.STABLE).build();
            case "sandbox.MaxThreads":
                return OptionDescriptor.newBuilder(SandboxInstrument.MaxThreads, "sandbox.MaxThreads").deprecated(false).help("Limits the number of threads that may be entered in a context at the same time. When exceeded, the context is cancelled. Not limited by default.").usageSyntax("[1, inf)").category(OptionCategory.USER).stability(OptionStability.STABLE).build();
            case "sandbox.UseLowMemoryTrigger":
                return OptionDescriptor.newBuilder(SandboxInstrument.UseLowMemoryTrigger, "sandbox.UseLowMemoryTrigger").deprecated(false).help("Pauses and measures the contexts with a heap memory limit when the JVM heap runs low, and cancels those past their limit (default: true).").usageSyntax("true|false").category(OptionCategory.USER).stability(OptionStability.STABLE).build();
            default:
                return null;
        }
    }

    /**
     * UNTRUSTED is the strictest sandbox policy, so each option may be set even by contexts
     * running under it.
     */
    @Override
    public SandboxPolicy getSandboxPolicy(String optionName) {
        // The assert runs only with assertions enabled; without them, an unknown name also gets
        // UNTRUSTED.
        assert this.get(optionName) != null : "Unknown option " + optionName;

        return SandboxPolicy.UNTRUSTED;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        // The order is MaxCPUTime, MaxHeapMemory, MaxThreads, UseLowMemoryTrigger; the list is
        // fixed-size, so the iterator does not support remove.
        return Arrays.asList(OptionDescriptor.newBuilder(SandboxInstrument.MaxCPUTime, "sandbox.MaxCPUTime").deprecated(false).help("Limits the CPU time a context may spend running guest code, summed over its threads. When exceeded, the context is cancelled. Not limited by default. Example: 500ms.").usageSyntax("[1, inf)ms|s|m|h|d").category(OptionCategory.USER).stability(OptionStability.STABLE).build(), OptionDescriptor.newBuilder(SandboxInstrument.MaxHeapMemory, "sandbox.MaxHeapMemory").deprecated(false).help("Limits the heap memory a context may retain. When exceeded, the context is cancelled. Not limited by default. Example: 50MB.").usageSyntax("[1, inf)B|KB|MB|GB").category(OptionCategory.USER).stability(OptionStability.STABLE).build(), OptionDescriptor.newBuilder(SandboxInstrument.MaxThreads, "sandbox.MaxThreads").deprecated(false).help("Limits the number of threads that may be entered in a context at the same time. When exceeded, the context is cancelled. Not limited by default.").usageSyntax("[1, inf)").category(OptionCategory.USER).stability(OptionStability.STABLE).build(), OptionDescriptor.newBuilder(SandboxInstrument.UseLowMemoryTrigger, "sandbox.UseLowMemoryTrigger").deprecated(false).help("Pauses and measures the contexts with a heap memory limit when the JVM heap runs low, and cancels those past their limit (default: true).").usageSyntax("true|false").category(OptionCategory.USER).stability(OptionStability.STABLE).build()).iterator();
    }
}
