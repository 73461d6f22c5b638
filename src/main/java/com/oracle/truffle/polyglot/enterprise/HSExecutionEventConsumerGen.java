/*
 * Presents a host Consumer of execution events to the guest. The guest API ExecutionEvent crosses
 * as the isolate id and a handle; the host EndPoint wraps it into a host API ExecutionEvent whose
 * dispatch calls back into the isolate, and passes that to the host consumer.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.util.function.Consumer;

import org.graalvm.jniutils.JNI;
import org.graalvm.jniutils.JNICalls;
import org.graalvm.jniutils.JNIEntryPoint;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.JNIClassCache;
import org.graalvm.nativebridge.NativeIsolate;
import org.graalvm.nativebridge.NativeObject;
import org.graalvm.nativebridge.NativeObjectHandles;
import org.graalvm.nativeimage.CurrentIsolate;
import org.graalvm.nativeimage.StackValue;

final class HSExecutionEventConsumerGen {

    /**
     * Wraps the JNI handle of a host Consumer. The returned object is the guest-side Consumer, and
     * the HSPolyglotObject base keeps the handle.
     */
    static Consumer<Object> createNativeToHS(JNI.JNIEnv env, JNI.JObject handle) {
        return new StartPoint(env, handle);
    }

    private static final class StartPoint extends HSPolyglotObject implements Consumer<Object> {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        static final class JNIData {

            /**
             * The first StartPoint built fills this, and every later one reuses it, so the class
             * and method lookups run only once.
             */
            @SuppressWarnings("hiding") static JNIData cache_;

            final JNI.JClass endPointClass;
            final JNICalls.JNIMethod acceptMethod;

            JNIData(JNI.JNIEnv env) {
                endPointClass = JNIClassCache.lookupClass(env, EndPoint.class);
                // The descriptor must match EndPoint.accept exactly: a Consumer, then two longs,
                // returning void. Changing one side without the other makes this lookup fail.
                acceptMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "accept", "(Ljava/util/function/Consumer;JJ)V");
            }
        }

        final JNIData jniMethods_;

        StartPoint(JNI.JNIEnv env, JNI.JObject handle) {
            super(env, handle);
            JNIData tmp = JNIData.cache_;
            if (tmp == null) {
                JNIData.cache_ = tmp = new JNIData(env);
            }
            this.jniMethods_ = tmp;
        }

        @Override
        public void accept(Object event) {
            try {
                JNI.JNIEnv env = JNIMethodScope.env();
                // Three slots in descriptor order: the host consumer, the raw value of the current
                // isolate, and a new handle for the event. Together these let the host side call
                // back into this isolate.
                JNI.JValue jniArgs = StackValue.get(3, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(getHandle());
                jniArgs.addressOf(1).setLong(CurrentIsolate.getIsolate().rawValue());
                jniArgs.addressOf(2).setLong(NativeObjectHandles.create(event));
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.acceptMethod, jniArgs);
            } catch (ForeignException fe) {
                // A host exception comes back as a ForeignException and is rebuilt here, through
                // the marshaller, as the original throwable.
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }
    }

    private static class EndPoint {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        @JNIEntryPoint
        static void accept(Consumer<Object> receiver, long isolateId, long eventHandle) {
            try {
                EnterprisePolyglotImpl impl = EnterprisePolyglotImpl.instance;
                // The isolate id selects the NativeIsolate, and the handle selects the guest event
                // inside it.
                receiver.accept(impl.getManagement().newExecutionEvent(impl.getExecutionEventDispatch(), new NativeObject(NativeIsolate.get(isolateId), eventHandle)));
            } catch (Throwable t) {
                // Any failure crosses back as a ForeignException, including one thrown by the host
                // consumer.
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }
    }
}
