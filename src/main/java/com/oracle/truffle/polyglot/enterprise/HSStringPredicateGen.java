/*
 * Presents a host Predicate over strings to the guest. The guest StartPoint copies the string into
 * a new host string and calls the static EndPoint.test through JNI, which asks the host predicate
 * and returns its answer. A host exception is wrapped in a ForeignException there and rethrown in
 * the guest; the JNI class and method are looked up once and shared by all instances.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.util.function.Predicate;

import org.graalvm.jniutils.JNI;
import org.graalvm.jniutils.JNICalls;
import org.graalvm.jniutils.JNIEntryPoint;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.JNIClassCache;
import org.graalvm.nativeimage.StackValue;

final class HSStringPredicateGen {

    static Predicate<String> createNativeToHS(JNI.JNIEnv env, JNI.JObject handle) {
        return new StartPoint(env, handle);
    }

    private static final class StartPoint extends HSPolyglotObject implements Predicate<String> {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        static final class JNIData {

            @SuppressWarnings("hiding") static JNIData cache_;

            final JNI.JClass endPointClass;
            final JNICalls.JNIMethod testMethod;

            JNIData(JNI.JNIEnv env) {
                endPointClass = JNIClassCache.lookupClass(env, EndPoint.class);
                // The descriptor matches EndPoint.test: a host Predicate and a String, returning
                // boolean.
                testMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "test", "(Ljava/util/function/Predicate;Ljava/lang/String;)Z");
            }
        }

        final JNIData jniMethods_;

        StartPoint(JNI.JNIEnv env, JNI.JObject handle) {
            super(env, handle);
            // Lookups are done with the env of the first constructor call and then reused.
            JNIData tmp = JNIData.cache_;
            if (tmp == null) {
                JNIData.cache_ = tmp = new JNIData(env);
            }
            this.jniMethods_ = tmp;
        }

        /**
         * A fresh host string is made from value for each call, and its local reference is deleted
         * once the boolean result is back.
         */
        @Override
        public boolean test(String value) {
            try {
                JNI.JNIEnv env = JNIMethodScope.env();
                JNI.JValue jniArgs = StackValue.get(2, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(getHandle());
                JNI.JString string = JNIUtil.createHSString(env, value);
                jniArgs.addressOf(1).setJObject(string);
                boolean result = ForeignException.getJNICalls().callStaticBoolean(env, jniMethods_.endPointClass, jniMethods_.testMethod, jniArgs);
                JNIUtil.DeleteLocalRef(env, string);
                return result;
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }
    }

    private static class EndPoint {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        /**
         * Host side: asks the predicate and wraps any Throwable in a ForeignException for the
         * guest to rethrow.
         */
        @JNIEntryPoint
        static boolean test(Predicate<String> receiver, String value) {
            try {
                return receiver.test(value);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }
    }
}
