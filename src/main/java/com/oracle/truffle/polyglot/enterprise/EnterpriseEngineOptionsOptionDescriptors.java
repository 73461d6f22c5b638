/*
 * Describes seven engine options backed by keys in EnterpriseEngineOptions. get maps a name to a
 * descriptor, getSandboxPolicy maps a known name to the sandbox policy it needs, and iterator
 * lists every descriptor once. get and iterator each build their descriptors anew on every call
 * from separate copies of the same builder chains, so a change to an option's help, syntax,
 * category or stability must be made in both places or lookups and listings will disagree.
 */
package com.oracle.truffle.polyglot.enterprise;

import com.oracle.truffle.api.TruffleOptionDescriptors;
import com.oracle.truffle.api.dsl.GeneratedBy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.graalvm.options.OptionCategory;
import org.graalvm.options.OptionDescriptor;
import org.graalvm.options.OptionStability;
import org.graalvm.polyglot.SandboxPolicy;

@GeneratedBy(EnterpriseEngineOptions.class)
final class EnterpriseEngineOptionsOptionDescriptors implements TruffleOptionDescriptors {

    @Override
    public OptionDescriptor get(String optionName) {
        // Runs before the switch because the switch matches only exact strings:
        // "engine.IsolateOption.Foo" and the bare "engine.IsolateOption" both reach the same
        // descriptor here, while "engine.IsolateOptionFoo" does not. A null name fails here on
        // startsWith.
        if (optionName.startsWith("engine.IsolateOption.") || optionName.equals("engine.IsolateOption")) {

            // The descriptor keeps the bare group name even when the caller asked for a suffixed
            // name.
            return OptionDescriptor.newBuilder(EnterpriseEngineOptions.IsolateOption, "engine.IsolateOption").deprecated(false).help("Isolate VM options.").usageSyntax("").category(OptionCategory.EXPERT).stability(OptionStability.STABLE).build();
        }
        switch (optionName) {
            case "engine.IsolateMemoryProtection":
                return OptionDescriptor.newBuilder(EnterpriseEngineOptions.IsolateMemoryProtection, "engine.IsolateMemoryProtection").deprecated(false).help("Enable memory protection for the isolate.").usageSyntax("true|false").category(OptionCategory.EXPERT).stability(OptionStability.EXPERIMENTAL).build();
            case "engine.IsolateLibrary":
                return OptionDescriptor.newBuilder(EnterpriseEngineOptions.IsolateLibrary, "engine.IsolateLibrary").deprecated(false).help("Path to the isolate library.").usageSyntax("<path>").category(OptionCategory.INTERNAL).stability(OptionStability.EXPERIMENTAL).build();
            case "engine.UntrustedCodeMitigation":
                return OptionDescriptor.newBuilder(EnterpriseEngineOptions.UntrustedCodeMitigation, "engine.UntrustedCodeMitigation").deprecated(false).help("Enable untrusted code execution defenses.").usageSyntax("none|hardware|software").category(OptionCategory.USER).stability(OptionStability.STABLE).build();
            case "engine.MaxIsolateMemory":
                // The usage syntax gives a lower bound of 32MB with a choice of byte, kilobyte,
                // megabyte or gigabyte units; this descriptor only documents that bound.
                return OptionDescriptor.newBuilder(EnterpriseEngineOptions.MaxIsolateMemory, "engine.MaxIsolateMemory").deprecated(false).help(
                                "Set maximum polyglot isolate heap size. This is a hard limit for the size of the isolate heap including both guest applications retained data and data allocated by the runtime.").usageSyntax(
                                                "[32MB, inf)<B>|<KB>|<MB>|<GB>").category(OptionCategory.USER).stability(OptionStability.STABLE).build();
            case "engine.HostCallStackHeadRoom":
                return OptionDescriptor.newBuilder(EnterpriseEngineOptions.HostCallStackHeadRoom, "engine.HostCallStackHeadRoom").deprecated(false).help("Stack space headroom for calls to the host.").usageSyntax(
                                "[1, inf)<B>|<KB>|<MB>|<GB>").category(OptionCategory.EXPERT).stability(OptionStability.STABLE).build();
            case "engine.SpawnIsolate":
                // The usage syntax allows a boolean or a comma-separated list of language names.
                return OptionDescriptor.newBuilder(EnterpriseEngineOptions.SpawnIsolate, "engine.SpawnIsolate").deprecated(false).help(
                                "Spawn an isolate with isolated heap for this engine. Can be set to true or false or to the set of languages that should be initialized.").usageSyntax(
                                                "true|false|<language>,<language>,...").category(OptionCategory.USER).stability(OptionStability.STABLE).build();
        }
        // Any name not matched by the prefix test or a switch case yields null, so callers must
        // check for it.
        return null;
    }

    @Override
    public SandboxPolicy getSandboxPolicy(String optionName) {
        // The assertion runs only when assertions are enabled; without them an unknown name skips
        // this check and receives UNTRUSTED.
        assert get(optionName) != null : "Unknown option " + optionName;
        // Uses the same prefix-or-exact test as get, so any suffixed IsolateOption name gets the
        // group's policy.
        if (optionName.startsWith("engine.IsolateOption.") || optionName.equals("engine.IsolateOption")) {

            return SandboxPolicy.CONSTRAINED;
        }
        return SandboxPolicy.UNTRUSTED;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        List<OptionDescriptor> descriptors = new ArrayList<>();

        // Entries are added in alphabetical order of option name, unlike the order of the switch
        // in get.
        descriptors.add(OptionDescriptor.newBuilder(EnterpriseEngineOptions.HostCallStackHeadRoom, "engine.HostCallStackHeadRoom").deprecated(false).help("Stack space headroom for calls to the host.").usageSyntax(
                        "[1, inf)<B>|<KB>|<MB>|<GB>").category(OptionCategory.EXPERT).stability(OptionStability.STABLE).build());
        descriptors.add(OptionDescriptor.newBuilder(EnterpriseEngineOptions.IsolateLibrary, "engine.IsolateLibrary").deprecated(false).help("Path to the isolate library.").usageSyntax("<path>").category(
                        OptionCategory.INTERNAL).stability(OptionStability.EXPERIMENTAL).build());
        descriptors.add(OptionDescriptor.newBuilder(EnterpriseEngineOptions.IsolateMemoryProtection, "engine.IsolateMemoryProtection").deprecated(false).help(
                        "Enable memory protection for the isolate.").usageSyntax("true|false").category(OptionCategory.EXPERT).stability(OptionStability.EXPERIMENTAL).build());
        // The IsolateOption group appears once under its bare name, although get also accepts
        // suffixed names.
        descriptors.add(OptionDescriptor.newBuilder(EnterpriseEngineOptions.IsolateOption, "engine.IsolateOption").deprecated(false).help("Isolate VM options.").usageSyntax("").category(OptionCategory.EXPERT).stability(
                        OptionStability.STABLE).build());
        descriptors.add(OptionDescriptor.newBuilder(EnterpriseEngineOptions.MaxIsolateMemory, "engine.MaxIsolateMemory").deprecated(false).help(
                        "Set maximum polyglot isolate heap size. This is a hard limit for the size of the isolate heap including both guest applications retained data and data allocated by the runtime.").usageSyntax(
                                        "[32MB, inf)<B>|<KB>|<MB>|<GB>").category(OptionCategory.USER).stability(OptionStability.STABLE).build());
        descriptors.add(OptionDescriptor.newBuilder(EnterpriseEngineOptions.SpawnIsolate, "engine.SpawnIsolate").deprecated(false).help(
                        "Spawn an isolate with isolated heap for this engine. Can be set to true or false or to the set of languages that should be initialized.").usageSyntax(
                                        "true|false|<language>,<language>,...").category(OptionCategory.USER).stability(OptionStability.STABLE).build());
        descriptors.add(OptionDescriptor.newBuilder(EnterpriseEngineOptions.UntrustedCodeMitigation, "engine.UntrustedCodeMitigation").deprecated(false).help("Enable untrusted code execution defenses.").usageSyntax(
                        "none|hardware|software").category(OptionCategory.USER).stability(OptionStability.STABLE).build());

        // The iterator comes from a plain ArrayList, so its remove affects only this call's
        // private list.
        return descriptors.iterator();
    }

}
