/*
 * Describes the six engine options that drive the engine cache debug feature: compile policy, tier
 * choice, loading and storing the engine through a static field, context preinitialization, and
 * tracing. Options are looked up by name through get and listed through iterator. Both methods
 * build fresh descriptors on every call from the same option keys, help texts, categories and
 * stabilities, so a change to one option must be made in both places or lookup and listing will
 * disagree. getSandboxPolicy answers with the same policy for every option name.
 */
package com.oracle.truffle.runtime.enterprise;

import com.oracle.truffle.api.TruffleOptionDescriptors;
import com.oracle.truffle.api.dsl.GeneratedBy;

import java.util.Arrays;
import java.util.Iterator;

import org.graalvm.options.OptionCategory;
import org.graalvm.options.OptionDescriptor;
import org.graalvm.options.OptionStability;
import org.graalvm.polyglot.SandboxPolicy;

@GeneratedBy(DebugEngineCacheSupport.class)
final class DebugEngineCacheSupportOptionDescriptors implements TruffleOptionDescriptors {

    /**
     * Each call builds a new descriptor instead of returning a cached one. Names that match none
     * of the six cases return null, which is how callers tell an unknown option.
     */
    @Override
    public OptionDescriptor get(String optionName) {
        switch (optionName) {
            case "engine.DebugCacheCompile":
                // String.format turns each %n into the platform line separator, so the help text
                // has one line per policy value. The usage syntax lists the same five values the
                // help describes.
                return OptionDescriptor.newBuilder(DebugEngineCacheSupport.DebugCacheCompile, "engine.DebugCacheCompile").deprecated(false).help(String.format("Policy to use to to force compilation for executed call targets before persisting the engine. Possible values are:%n  - 'none':     No compilations will be persisted and existing compilations will be invalidated.%n" + "  - 'compiled': No compilations will be forced but finished compilations will be persisted.%n" + "  - 'hot':      (default) All started compilations will be completed and then persisted.%n" + "  - 'aot':      All started and AOT compilable roots will be forced to compile and persisted.%n" + "  - 'executed': All executed and all AOT compilable roots will be forced to compile.")).usageSyntax("none|compiled|hot|aot|executed").category(OptionCategory.INTERNAL).stability(OptionStability.EXPERIMENTAL).build();
            case "engine.DebugCacheCompileUseLastTier":
                // This is the only option in the EXPERT category. The other five are INTERNAL.
                return OptionDescriptor.newBuilder(DebugEngineCacheSupport.DebugCacheCompileUseLastTier, "engine.DebugCacheCompileUseLastTier").deprecated(false).help("If true uses the last tier instead of the first tier compiler. By default the last tier compiler is used (default: true).").usageSyntax("true|false").category(OptionCategory.EXPERT).stability(OptionStability.EXPERIMENTAL).build();
            case "engine.DebugCacheLoad":
                // An empty usage syntax is given for this option, and for the store and trace
                // options as well.
                return OptionDescriptor.newBuilder(DebugEngineCacheSupport.DebugCacheLoad, "engine.DebugCacheLoad").deprecated(false).help("Prepares the engine to take the stored engine from the static field instead of reading it from disk.").usageSyntax("").category(OptionCategory.INTERNAL).stability(OptionStability.EXPERIMENTAL).build();
            case "engine.DebugCachePreinitializeContext":
                return OptionDescriptor.newBuilder(DebugEngineCacheSupport.DebugCachePreinitializeContext, "engine.DebugCachePreinitializeContext").deprecated(false).help("Preinitialize a new context with all languages that support it and that were used during the run (default: true).").usageSyntax("true|false").category(OptionCategory.INTERNAL).stability(OptionStability.EXPERIMENTAL).build();
            case "engine.DebugCacheStore":
                return OptionDescriptor.newBuilder(DebugEngineCacheSupport.DebugCacheStore, "engine.DebugCacheStore").deprecated(false).help("Prepares the engine for caching and stores it a static field instead of writing it to disk.").usageSyntax("").category(OptionCategory.INTERNAL).stability(OptionStability.EXPERIMENTAL).build();
            case "engine.DebugTraceCache":
                return OptionDescriptor.newBuilder(DebugEngineCacheSupport.DebugTraceCache, "engine.DebugTraceCache").deprecated(false).help("Enables tracing for the engine cache debug feature.").usageSyntax("").category(OptionCategory.INTERNAL).stability(OptionStability.EXPERIMENTAL).build();
            default:
                return null;
        }
    }

    /**
     * All options share one policy regardless of name.
     */
    public SandboxPolicy getSandboxPolicy(String optionName) {
        // The unknown-name check runs only when assertions are enabled. Without them, an unknown
        // name gets the same policy as a known one.
        assert this.get(optionName) != null : "Unknown option " + optionName;

        return SandboxPolicy.TRUSTED;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        // Lists the same six descriptors in the same order as the switch cases in get. The
        // arguments here must match that method's builders field for field.
        return Arrays.asList(OptionDescriptor.newBuilder(DebugEngineCacheSupport.DebugCacheCompile, "engine.DebugCacheCompile").deprecated(false).help(String.format("Policy to use to to force compilation for executed call targets before persisting the engine. Possible values are:%n  - 'none':     No compilations will be persisted and existing compilations will be invalidated.%n" + "  - 'compiled': No compilations will be forced but finished compilations will be persisted.%n" + "  - 'hot':      (default) All started compilations will be completed and then persisted.%n" + "  - 'aot':      All started and AOT compilable roots will be forced to compile and persisted.%n" + "  - 'executed': All executed and all AOT compilable roots will be forced to compile.")).usageSyntax("none|compiled|hot|aot|executed").category(OptionCategory.INTERNAL).stability(OptionStability.EXPERIMENTAL).build(), OptionDescriptor.newBuilder(DebugEngineCacheSupport.DebugCacheCompileUseLastTier, "engine.DebugCacheCompileUseLastTier").deprecated(false).help("If true uses the last tier instead of the first tier compiler. By default the last tier compiler is used (default: true).").usageSyntax("true|false").category(OptionCategory.EXPERT).stability(OptionStability.EXPERIMENTAL).build(), OptionDescriptor.newBuilder(DebugEngineCacheSupport.DebugCacheLoad, "engine.DebugCacheLoad").deprecated(false).help("Prepares the engine to take the stored engine from the static field instead of reading it from disk.").usageSyntax("").category(OptionCategory.INTERNAL).stability(OptionStability.EXPERIMENTAL).build(), OptionDescriptor.newBuilder(DebugEngineCacheSupport.DebugCachePreinitializeContext, "engine.DebugCachePreinitializeContext").deprecated(false).help("Preinitialize a new context with all languages that support it and that were used during the run (default: true).").usageSyntax("true|false").category(OptionCategory.INTERNAL).stability(OptionStability.EXPERIMENTAL).build(), OptionDescriptor.newBuilder(DebugEngineCacheSupport.DebugCacheStore, "engine.DebugCacheStore").deprecated(false).help("Prepares the engine for caching and stores it a static field instead of writing it to disk.").usageSyntax("").category(OptionCategory.INTERNAL).stability(OptionStability.EXPERIMENTAL).build(), OptionDescriptor.newBuilder(DebugEngineCacheSupport.DebugTraceCache, "engine.DebugTraceCache").deprecated(false).help("Enables tracing for the engine cache debug feature.").usageSyntax("").category(OptionCategory.INTERNAL).stability(OptionStability.EXPERIMENTAL).build()).iterator();
    }
}
