/*
 * Presents a MessageTransport of the host to the guest. open hands the guest peer endpoint to the
 * host as the isolate id and a handle, which the host wraps with NativeMessageEndpointGen. The
 * endpoint the host returns (null: the transport is not virtualized) comes back as an
 * HSMessageEndpoint that forwards the five send methods; buffers cross as byte arrays.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;

import org.graalvm.jniutils.JNI;
import org.graalvm.jniutils.JNICalls;
import org.graalvm.jniutils.JNIEntryPoint;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.JNIClassCache;
import org.graalvm.nativebridge.NativeIsolate;
import org.graalvm.nativebridge.NativeObjectHandles;
import org.graalvm.nativeimage.CurrentIsolate;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.polyglot.io.MessageEndpoint;
import org.graalvm.polyglot.io.MessageTransport;

/**
 * Bridges a host MessageTransport to the guest in both directions. open sends the guest peer
 * endpoint out as a numeric handle made by NativeObjectHandles together with this isolate's raw
 * value, and the host builds its own proxy endpoint from them. The host's returned endpoint is
 * wrapped in HSMessageEndpoint, an inner class of StartPoint, so its send methods reuse the outer
 * instance's JNIData lookups. Each static EndPoint method receives the host object as first
 * argument and maps any Throwable to a ForeignException, which the guest turns back into the
 * original exception with the same marshaller.
 */
final class HSMessageTransportGen {

    /**
     * Unlike the stream generators, this takes a raw JNI object, which StartPoint hands to the
     * HSPolyglotObject constructor itself.
     */
    static MessageTransport createNativeToHS(JNI.JNIEnv env, JNI.JObject handle) {
        return new StartPoint(env, handle);
    }

    private static final class StartPoint extends HSPolyglotObject implements MessageTransport {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        static final class JNIData {

            /**
             * Created by the first StartPoint and shared by every later StartPoint and each
             * HSMessageEndpoint they return.
             */
            @SuppressWarnings("hiding") static JNIData cache_;

            final JNI.JClass endPointClass;
            final JNICalls.JNIMethod openMethod;
            final JNICalls.JNIMethod sendBinaryMethod;
            final JNICalls.JNIMethod sendCloseMethod;
            final JNICalls.JNIMethod sendPingMethod;
            final JNICalls.JNIMethod sendPongMethod;
            final JNICalls.JNIMethod sendTextMethod;

            /**
             * sendBinary, sendPing and sendPong share the signature (MessageEndpoint, byte[])
             * returning void and differ only by name, which lets HSMessageEndpoint route all three
             * through one send helper.
             */
            JNIData(JNI.JNIEnv env) {
                endPointClass = JNIClassCache.lookupClass(env, EndPoint.class);
                openMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "open",
                                "(Lorg/graalvm/polyglot/io/MessageTransport;Ljava/lang/String;JJ)Lorg/graalvm/polyglot/io/MessageEndpoint;");
                sendBinaryMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "sendBinary", "(Lorg/graalvm/polyglot/io/MessageEndpoint;[B)V");
                sendCloseMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "sendClose", "(Lorg/graalvm/polyglot/io/MessageEndpoint;)V");
                sendPingMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "sendPing", "(Lorg/graalvm/polyglot/io/MessageEndpoint;[B)V");
                sendPongMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "sendPong", "(Lorg/graalvm/polyglot/io/MessageEndpoint;[B)V");
                sendTextMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "sendText", "(Lorg/graalvm/polyglot/io/MessageEndpoint;Ljava/lang/String;)V");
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
        public MessageEndpoint open(URI uri, MessageEndpoint peerEndpoint) throws IOException, VetoException {
            try {
                JNI.JNIEnv env = JNIMethodScope.env();
                // Four slots: host transport, URI as a Java string, this isolate's raw value and
                // the guest peer handle; the last two are longs, matching JJ in the open
                // signature.
                JNI.JValue jniArgs = StackValue.get(4, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(getHandle());
                JNI.JString string = JNIUtil.createHSString(env, uri.toString());
                jniArgs.addressOf(1).setJObject(string);
                jniArgs.addressOf(2).setLong(CurrentIsolate.getIsolate().rawValue());
                // The handle lets the host reach peerEndpoint in this isolate; together with the
                // isolate value it is what EndPoint.open needs to build its
                // NativeMessageEndpointGen proxy.
                jniArgs.addressOf(3).setLong(NativeObjectHandles.create(peerEndpoint));
                JNI.JObject result = ForeignException.getJNICalls().callStaticJObject(env, jniMethods_.endPointClass, jniMethods_.openMethod, jniArgs);
                JNIUtil.DeleteLocalRef(env, string);
                // A non-null result is wrapped while its local reference is still valid, and that
                // reference is deleted on the next line.
                MessageEndpoint endpoint = result.isNull() ? null : new HSMessageEndpoint(env, result);
                JNIUtil.DeleteLocalRef(env, result);
                return endpoint;
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        private final class HSMessageEndpoint extends HSPolyglotObject implements MessageEndpoint {

            HSMessageEndpoint(JNI.JNIEnv env, JNI.JObject handle) {
                super(env, handle);
            }

            /**
             * The text crosses as a new Java string whose local reference is deleted after the
             * host call.
             */
            @Override
            public void sendText(String text) throws IOException {
                try {
                    JNI.JNIEnv env = JNIMethodScope.env();
                    JNI.JValue jniArgs = StackValue.get(2, JNI.JValue.class);
                    jniArgs.addressOf(0).setJObject(getHandle());
                    JNI.JString string = JNIUtil.createHSString(env, text);
                    jniArgs.addressOf(1).setJObject(string);
                    ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.sendTextMethod, jniArgs);
                    JNIUtil.DeleteLocalRef(env, string);
                } catch (ForeignException fe) {
                    throw fe.throwOriginalException(throwableMarshaller);
                }
            }

            @Override
            public void sendBinary(ByteBuffer data) throws IOException {
                send(jniMethods_.sendBinaryMethod, data);
            }

            @Override
            public void sendPing(ByteBuffer data) throws IOException {
                send(jniMethods_.sendPingMethod, data);
            }

            @Override
            public void sendPong(ByteBuffer data) throws IOException {
                send(jniMethods_.sendPongMethod, data);
            }

            /**
             * Shared by the three binary sends; method selects which EndPoint entry runs.
             */
            private void send(JNICalls.JNIMethod method, ByteBuffer data) {
                try {
                    JNI.JNIEnv env = JNIMethodScope.env();
                    // Copies the remaining bytes through a duplicate, so the caller's buffer keeps
                    // its position. Example: position 2, limit 10 sends 8 bytes and leaves
                    // position at 2; an empty buffer sends a zero-length array.
                    byte[] bytes = new byte[data.remaining()];
                    data.duplicate().get(bytes);
                    JNI.JByteArray array = JNIUtil.createHSArray(env, bytes);
                    JNI.JValue jniArgs = StackValue.get(2, JNI.JValue.class);
                    jniArgs.addressOf(0).setJObject(getHandle());
                    jniArgs.addressOf(1).setJObject(array);
                    ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, method, jniArgs);
                    JNIUtil.DeleteLocalRef(env, array);
                } catch (ForeignException fe) {
                    throw fe.throwOriginalException(throwableMarshaller);
                }
            }

            @Override
            public void sendClose() throws IOException {
                try {
                    JNI.JNIEnv env = JNIMethodScope.env();
                    JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                    jniArgs.addressOf(0).setJObject(getHandle());
                    ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.sendCloseMethod, jniArgs);
                } catch (ForeignException fe) {
                    throw fe.throwOriginalException(throwableMarshaller);
                }
            }
        }
    }

    private static class EndPoint {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        @JNIEntryPoint
        static MessageEndpoint open(MessageTransport receiver, String uri, long isolateId, long peerHandle) {
            try {
                // Whatever the host transport returns, null included, goes back to StartPoint.open
                // as is.
                return receiver.open(URI.create(uri), NativeMessageEndpointGen.create(NativeIsolate.get(isolateId), peerHandle));
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void sendBinary(MessageEndpoint receiver, byte[] data) {
            try {
                // ByteBuffer.wrap shares the array, so the host endpoint sees the copied bytes
                // from position 0 to data.length.
                receiver.sendBinary(ByteBuffer.wrap(data));
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void sendClose(MessageEndpoint receiver) {
            try {
                receiver.sendClose();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void sendPing(MessageEndpoint receiver, byte[] data) {
            try {
                receiver.sendPing(ByteBuffer.wrap(data));
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void sendPong(MessageEndpoint receiver, byte[] data) {
            try {
                receiver.sendPong(ByteBuffer.wrap(data));
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void sendText(MessageEndpoint receiver, String text) {
            try {
                receiver.sendText(text);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }
    }
}
