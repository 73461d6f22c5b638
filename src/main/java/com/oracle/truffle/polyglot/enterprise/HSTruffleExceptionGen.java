/*
 * Registers, in a static initializer, the InteropLibrary export for HSTruffleException. Only
 * isException and throwException are answered by the receiver itself; the other interop messages
 * go to the object in its reference field. The Cached variant is built per receiver with a library
 * specialized to that receiver's reference. It accepts only receivers whose reference that library
 * also accepts. The Uncached variant is one shared, non-adoptable instance that fetches the
 * uncached library of each receiver's reference on every call.
 */
package com.oracle.truffle.polyglot.enterprise;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.Library;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.utilities.FinalBitSet;

@GeneratedBy(HSTruffleException.class)
final class HSTruffleExceptionGen {

    /**
     * Resolves InteropLibrary once; it is used both for the delegate wrapper and for the libraries
     * of the reference.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        LibraryExport.register(HSTruffleException.class, new InteropLibraryExports());
    }

    private HSTruffleExceptionGen() {
    }

    @GeneratedBy(HSTruffleException.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * The set of messages this export implements itself; getDelegateExportMessages reports it
         * so the others are routed to the reference.
         */
        static final FinalBitSet ENABLED_MESSAGES = LibraryExport.createMessageBitSet(INTEROP_LIBRARY_, "isException", "throwException");
        private static final Uncached UNCACHED = new Uncached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, HSTruffleException.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof HSTruffleException;
            // Every uncached request shares the single UNCACHED instance, wrapped as a delegate
            // export.
            return LibraryExport.createDelegate(INTEROP_LIBRARY_, UNCACHED);
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof HSTruffleException;
            // A new Cached is made per request because it holds a library bound to this receiver's
            // reference.
            return LibraryExport.createDelegate(INTEROP_LIBRARY_, new Cached(receiver));
        }

        @GeneratedBy(HSTruffleException.class)
        private static final class Cached extends InteropLibrary implements LibraryExport.DelegateExport {

            @Node.Child private InteropLibrary receiverReferenceInteropLibrary_;

            protected Cached(Object receiver) {
                HSTruffleException castReceiver = ((HSTruffleException) receiver);
                // Specialized to the reference seen at creation; accepts checks later receivers
                // against it.
                this.receiverReferenceInteropLibrary_ = INTEROP_LIBRARY_.create(castReceiver.reference);
            }

            @Override
            public FinalBitSet getDelegateExportMessages() {
                return ENABLED_MESSAGES;
            }

            @Override
            public Object readDelegateExport(Object receiver) {
                return ((HSTruffleException) receiver).reference;
            }

            @Override
            public Library getDelegateExportLibrary(Object receiver) {
                return receiverReferenceInteropLibrary_;
            }

            @Override
            public boolean accepts(Object receiver) {
                // Active only with assertions on; it checks that the receiver has no dynamic
                // dispatch.
                assert !((receiver instanceof HSTruffleException)) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                if (!(receiver instanceof HSTruffleException)) {
                    return false;
                }
                HSTruffleException castReceiver = (HSTruffleException) receiver;
                // Delegated messages go through the specialized library, so a receiver whose
                // reference that library rejects is rejected too.
                if (!receiverReferenceInteropLibrary_.accepts(castReceiver.reference)) {
                    return false;
                }
                return true;
            }

            @Override
            public boolean isException(Object receiver) {
                assert receiver instanceof HSTruffleException : "Invalid library usage. Library does not accept given receiver.";
                HSTruffleException castReceiver = (HSTruffleException) receiver;
                return castReceiver.isException();
            }

            @Override
            public RuntimeException throwException(Object receiver) throws UnsupportedMessageException {
                assert receiver instanceof HSTruffleException : "Invalid library usage. Library does not accept given receiver.";
                HSTruffleException castReceiver = (HSTruffleException) receiver;
                // The receiver's own throwException decides what is thrown.
                return castReceiver.throwException();
            }
        }

        @GeneratedBy(HSTruffleException.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary implements LibraryExport.DelegateExport {

            protected Uncached() {
            }

            @Override
            public FinalBitSet getDelegateExportMessages() {
                return ENABLED_MESSAGES;
            }

            @Override
            public Object readDelegateExport(Object receiver) {
                return ((HSTruffleException) receiver).reference;
            }

            @Override
            public Library getDelegateExportLibrary(Object receiver) {
                // Looked up on every call for the current receiver's reference, since the uncached
                // instance holds no per-receiver state.
                return INTEROP_LIBRARY_.getUncached(receiver);
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean accepts(Object receiver) {
                assert !((receiver instanceof HSTruffleException)) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // A type check is enough because nothing here depends on a particular receiver.
                return receiver instanceof HSTruffleException;
            }

            @Override
            public boolean isAdoptable() {
                // Not adoptable, so the one shared instance is never placed in an AST.
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Reported as megamorphic because one instance serves every receiver.
                return NodeCost.MEGAMORPHIC;
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean isException(Object receiver) {
                // Calls accepts, so the same dynamic-dispatch assertion also runs here.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                HSTruffleException castReceiver = (HSTruffleException) receiver;
                return castReceiver.isException();
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public RuntimeException throwException(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                HSTruffleException castReceiver = (HSTruffleException) receiver;
                return castReceiver.throwException();
            }
        }
    }
}
