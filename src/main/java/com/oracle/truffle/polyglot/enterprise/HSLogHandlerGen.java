/*
 * Presents a LogHandler of the host as a guest HSLogHandler. A record crosses as one byte array:
 * level value, logger name, message, source class and method, format kind, parameters (strings and
 * boxed primitives as they are, other objects as their string form), instant and the thrown
 * throwable (through the throwable marshaller). The host EndPoint rebuilds the engine's log record
 * from it and publishes it.
 */
package com.oracle.truffle.polyglot.enterprise;

import java.time.Instant;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.graalvm.jniutils.JNI;
import org.graalvm.jniutils.JNICalls;
import org.graalvm.jniutils.JNIEntryPoint;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.JNIClassCache;
import org.graalvm.nativeimage.StackValue;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl.LogHandler;

/**
 * Sends each guest LogRecord to a host LogHandler by packing it into one BinaryOutput that
 * EndPoint.publish reads back in the same order; a change to the write sequence in publishImpl
 * must be mirrored by the read sequence in publish. flushImpl crosses with no payload. The one
 * Throwable marshaller serves twice: for the record's thrown exception and for carrying host
 * failures back as ForeignExceptions.
 */
final class HSLogHandlerGen {

    static HSLogHandler createNativeToHS(HSPolyglotObject hostHandler, JNI.JNIEnv env) {
        return new StartPoint(hostHandler, env);
    }

    private static final class StartPoint extends HSLogHandler {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        static final class JNIData {

            /**
             * Set by the first StartPoint built and shared by later ones.
             */
            @SuppressWarnings("hiding") static JNIData cache_;

            final JNI.JClass endPointClass;
            final JNICalls.JNIMethod flushMethod;
            final JNICalls.JNIMethod publishMethod;

            /**
             * AbstractPolyglotImpl$LogHandler is the JNI form of the nested LogHandler type that
             * EndPoint.flush and EndPoint.publish take as receiver.
             */
            JNIData(JNI.JNIEnv env) {
                endPointClass = JNIClassCache.lookupClass(env, EndPoint.class);
                flushMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "flush",
                                "(Lorg/graalvm/polyglot/impl/AbstractPolyglotImpl$LogHandler;)V");
                publishMethod = JNICalls.JNIMethod.findMethod(env, endPointClass, true, "publish",
                                "(Lorg/graalvm/polyglot/impl/AbstractPolyglotImpl$LogHandler;[B)V");
            }
        }

        final JNIData jniMethods_;

        StartPoint(HSPolyglotObject hostHandler, JNI.JNIEnv env) {
            super(hostHandler);
            JNIData tmp = JNIData.cache_;
            if (tmp == null) {
                JNIData.cache_ = tmp = new JNIData(env);
            }
            this.jniMethods_ = tmp;
        }

        @Override
        void publishImpl(LogRecord record) {
            try {
                JNI.JNIEnv env = JNIMethodScope.env();
                BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.create();
                // The level crosses as its int value only, e.g. Level.INFO as 800; the host's
                // Level.parse maps a known value back to the standard Level and any other value to
                // a new Level with that value.
                out.writeInt(record.getLevel().intValue());
                out.writeTypedValue(record.getLoggerName());
                out.writeTypedValue(record.getMessage());
                out.writeTypedValue(record.getSourceClassName());
                out.writeTypedValue(record.getSourceMethodName());
                // The format kind is taken from the engine accessor here and handed to the
                // engine's createLogRecord on the host.
                out.writeUTF(EnterpriseEngineAccessor.ENGINE.getFormatKind(record));
                Object[] parameters = record.getParameters();
                // -1 marks a null parameter array so the host can rebuild null rather than an
                // empty array; a non-negative count is followed by exactly that many typed values.
                out.writeInt(parameters == null ? -1 : parameters.length);
                for (int i = 0; parameters != null && i < parameters.length; i++) {
                    Object p = parameters[i];
                    // A value BinaryOutput accepts as typed goes as it is, except an Object array;
                    // anything else, Object arrays included, goes as String.valueOf(p), so the
                    // host receives its string form.
                    out.writeTypedValue(BinaryOutput.isTypedValue(p) && !(p instanceof Object[]) ? p : String.valueOf(p));
                }
                // The instant is split into epoch seconds and nano adjustment, e.g. 1.5 s after
                // the epoch as 1 and 500000000, and joined again by Instant.ofEpochSecond.
                out.writeLong(record.getInstant().getEpochSecond());
                out.writeInt(record.getInstant().getNano());
                // The flag tells the host whether a marshalled Throwable follows.
                out.writeBoolean(record.getThrown() != null);
                if (record.getThrown() != null) {
                    throwableMarshaller.write(out, record.getThrown());
                }
                // The packed bytes are copied into a Java byte array whose local reference is
                // deleted after publish returns.
                JNI.JByteArray array = JNIUtil.createHSArray(env, out.getArray());
                JNI.JValue jniArgs = StackValue.get(2, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(hostHandler.getHandle());
                jniArgs.addressOf(1).setJObject(array);
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.publishMethod, jniArgs);
                JNIUtil.DeleteLocalRef(env, array);
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }

        @Override
        void flushImpl() {
            try {
                JNI.JNIEnv env = JNIMethodScope.env();
                JNI.JValue jniArgs = StackValue.get(1, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(hostHandler.getHandle());
                ForeignException.getJNICalls().callStaticVoid(env, jniMethods_.endPointClass, jniMethods_.flushMethod, jniArgs);
            } catch (ForeignException fe) {
                throw fe.throwOriginalException(throwableMarshaller);
            }
        }
    }

    private static class EndPoint {

        private static final BinaryMarshaller<Throwable> throwableMarshaller = PolyglotJNIConfig.getInstance().lookupMarshaller(Throwable.class);

        @JNIEntryPoint
        static void flush(LogHandler receiver) {
            try {
                receiver.flush();
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }

        @JNIEntryPoint
        static void publish(LogHandler receiver, byte[] data) {
            try {
                BinaryInput in = BinaryInput.create(data);
                // Each read below must follow the write order of publishImpl; a mismatch shifts
                // every later field.
                Level level = Level.parse(Integer.toString(in.readInt()));
                String loggerName = (String) in.readTypedValue();
                String message = (String) in.readTypedValue();
                String className = (String) in.readTypedValue();
                String methodName = (String) in.readTypedValue();
                String formatKind = in.readUTF();
                int length = in.readInt();
                Object[] parameters = null;
                // -1 leaves parameters null; 0 gives an empty array.
                if (length >= 0) {
                    parameters = new Object[length];
                    for (int i = 0; i < length; i++) {
                        parameters[i] = in.readTypedValue();
                    }
                }
                Instant instant = Instant.ofEpochSecond(in.readLong(), in.readInt());
                Throwable thrown = in.readBoolean() ? throwableMarshaller.read(in) : null;
                LogRecord record = EnterpriseEngineAccessor.ENGINE.createLogRecord(level, loggerName, message, className, methodName, parameters, thrown, formatKind);
                // Overwrites the record's instant with the one sent from the guest, so the host
                // record carries the guest's timestamp.
                record.setInstant(instant);
                receiver.publish(record);
            } catch (Throwable t) {
                throw ForeignException.forThrowable(t, throwableMarshaller);
            }
        }
    }
}
