/*
 * Registers, in a static initializer, the ReflectionLibrary export for HSTruffleObject. As a
 * result, reflective message sends on such an object reach its send(message, arguments) method.
 * Both variants hold no state and exist as one shared instance each, accepting any HSTruffleObject
 * and refusing adoption. The uncached variant also places its calls behind a TruffleBoundary and
 * reports megamorphic cost.
 */
package com.oracle.truffle.polyglot.enterprise;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.library.Message;
import com.oracle.truffle.api.library.ReflectionLibrary;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(HSTruffleObject.class)
final class HSTruffleObjectGen {

    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        LibraryExport.register(HSTruffleObject.class, new ReflectionLibraryExports());
    }

    private HSTruffleObjectGen() {
    }

    @GeneratedBy(HSTruffleObject.class)
    private static final class ReflectionLibraryExports extends LibraryExport<ReflectionLibrary> {

        private static final Uncached UNCACHED = new Uncached();
        /**
         * Cached keeps nothing per receiver, so a single instance serves every receiver.
         */
        private static final Cached CACHE = new Cached();

        private ReflectionLibraryExports() {
            super(ReflectionLibrary.class, HSTruffleObject.class, false, false, 0);
        }

        @Override
        protected ReflectionLibrary createUncached(Object receiver) {
            assert receiver instanceof HSTruffleObject;
            // Returns the same instance whatever the receiver.
            return UNCACHED;
        }

        @Override
        protected ReflectionLibrary createCached(Object receiver) {
            assert receiver instanceof HSTruffleObject;
            // Like createUncached, no per-receiver instance is built.
            return CACHE;
        }

        @GeneratedBy(HSTruffleObject.class)
        private static final class Cached extends ReflectionLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                // Active only with assertions on; it checks that the receiver does not use dynamic
                // dispatch.
                assert !((receiver instanceof HSTruffleObject)) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof HSTruffleObject;
            }

            @Override
            public boolean isAdoptable() {
                // Refuses adoption because the same instance is shared by all callers.
                return false;
            }

            @Override
            public Object send(Object receiver, Message message, Object... arguments) throws Exception {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                HSTruffleObject castReceiver = (HSTruffleObject) receiver;
                // The message and arguments pass unchanged to the receiver, and any exception from
                // send reaches the caller.
                return castReceiver.send(message, arguments);
            }
        }

        @GeneratedBy(HSTruffleObject.class)
        @DenyReplace
        private static final class Uncached extends ReflectionLibrary {

            protected Uncached() {
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean accepts(Object receiver) {
                assert !((receiver instanceof HSTruffleObject)) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // A type check alone decides acceptance, as in Cached.
                return receiver instanceof HSTruffleObject;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Reported as megamorphic because one instance serves every receiver.
                return NodeCost.MEGAMORPHIC;
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public Object send(Object receiver, Message message, Object... arguments) throws Exception {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                HSTruffleObject castReceiver = (HSTruffleObject) receiver;
                return castReceiver.send(message, arguments);
            }
        }
    }
}
