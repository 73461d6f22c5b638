/**
 * Declares a module that depends on the Truffle, polyglot, native-image and related library
 * modules, opens four of its packages only to the com.oracle.truffle.enterprise.svm module, and
 * registers its implementations of five service interfaces for ServiceLoader.
 */
module com.oracle.truffle.enterprise {
    requires java.logging;
    // A static requirement is needed at compile time but optional at run time.
    requires static jdk.internal.vm.ci;
    requires jdk.management;
    requires jdk.unsupported;
    // Transitive requirements make these modules readable by every module that reads this one.
    requires transitive org.graalvm.collections;
    requires transitive org.graalvm.jniutils;
    requires transitive org.graalvm.nativebridge;
    requires transitive org.graalvm.nativeimage;
    requires transitive org.graalvm.polyglot;
    requires transitive org.graalvm.truffle.compiler;
    requires transitive org.graalvm.truffle.runtime;
    requires transitive org.graalvm.truffle;
    requires transitive org.graalvm.word;

    // Qualified exports leave these packages inaccessible to every module other than the one
    // named.
    exports com.oracle.truffle.polyglot.enterprise to com.oracle.truffle.enterprise.svm;
    exports com.oracle.truffle.runtime.enterprise to com.oracle.truffle.enterprise.svm;
    exports com.oracle.truffle.sandbox.enterprise to com.oracle.truffle.enterprise.svm;
    exports com.oracle.truffle.object.enterprise to com.oracle.truffle.enterprise.svm;

    // Code in this module looks up AbstractPolyglotImpl through ServiceLoader, and the module also
    // provides an implementation of it below.
    uses org.graalvm.polyglot.impl.AbstractPolyglotImpl;

    provides org.graalvm.polyglot.impl.AbstractPolyglotImpl with com.oracle.truffle.polyglot.enterprise.EnterprisePolyglotImpl;
    provides com.oracle.truffle.api.instrumentation.provider.TruffleInstrumentProvider with com.oracle.truffle.sandbox.enterprise.SandboxInstrumentProvider;
    provides com.oracle.truffle.api.object.LayoutFactory with com.oracle.truffle.object.enterprise.EnterpriseLayoutFactory;
    provides com.oracle.truffle.runtime.TruffleTypes with com.oracle.truffle.runtime.enterprise.EnterpriseTruffleTypes;
    provides com.oracle.truffle.runtime.EngineCacheSupport with com.oracle.truffle.runtime.enterprise.DebugEngineCacheSupport;
}
