/*
 * Round-trip tests for the marshallers that PolyglotJNIConfig provides. Each value is written into
 * a byte buffer, read back from the same bytes and compared for equality, identity or null. The
 * cases cover enums, zone ids, strings, maps of string arrays, throwables, option descriptors and
 * option values. Some lookups pass a second class, which selects a different marshaller for the
 * same Java type.
 */
package com.oracle.truffle.polyglot.enterprise;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.JNIConfig;
import org.graalvm.nativebridge.TypeLiteral;
import org.graalvm.options.OptionCategory;
import org.graalvm.options.OptionDescriptor;
import org.graalvm.options.OptionKey;
import org.graalvm.options.OptionStability;
import org.graalvm.options.OptionType;
import org.graalvm.polyglot.SandboxPolicy;
import org.junit.Test;

/**
 * What a marshaller of {@link PolyglotJNIConfig} writes, it reads back.
 */
public class PolyglotJNIConfigTest {

    /**
     * One shared config; every test looks its marshallers up from it.
     */
    private static final JNIConfig CONFIG = PolyglotJNIConfig.getInstance();

    /**
     * The buffer starts at the marshaller's inferred size, and reading is limited to the bytes up
     * to the write position, so any unused tail of the array is ignored. A null value goes through
     * the same path.
     */
    private static <T> T roundTrip(BinaryMarshaller<T> marshaller, T value) {
        BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(marshaller.inferSize(value));
        marshaller.write(out, value);
        return marshaller.read(BinaryInput.create(out.getArray(), out.getPosition()));
    }

    @Test
    public void policiesZonesAndStrings() {
        BinaryMarshaller<SandboxPolicy> policy = CONFIG.lookupMarshaller(SandboxPolicy.class);
        // assertSame shows every enum constant comes back as the identical constant.
        for (SandboxPolicy p : SandboxPolicy.values()) {
            assertSame(p, roundTrip(policy, p));
        }
        assertNull(roundTrip(policy, null));
        BinaryMarshaller<ZoneId> zone = CONFIG.lookupMarshaller(ZoneId.class);
        // Both a region-based id and a fixed-offset id survive the trip.
        assertEquals(ZoneId.of("Europe/Prague"), roundTrip(zone, ZoneId.of("Europe/Prague")));
        assertEquals(ZoneId.of("+02:00"), roundTrip(zone, ZoneId.of("+02:00")));
        assertNull(roundTrip(zone, null));
        // The string holds characters outside ASCII, so it checks that they are encoded and
        // decoded intact.
        assertEquals("\u017elu\u0165ou\u010dk\u00fd k\u016f\u0148", roundTrip(CONFIG.lookupMarshaller(String.class), "\u017elu\u0165ou\u010dk\u00fd k\u016f\u0148"));
    }

    @Test
    public void stringMaps() {
        // The anonymous TypeLiteral subclass carries the full generic type, which a plain Class
        // cannot.
        BinaryMarshaller<Map<String, String[]>> arrays = CONFIG.lookupMarshaller(new TypeLiteral<Map<String, String[]>>() {
        });
        Map<String, String[]> arguments = new LinkedHashMap<>();
        // Three cases in one map: an array with a null element, an empty array and a null array.
        arguments.put("js", new String[]{"a", null, "c"});
        arguments.put("python", new String[0]);
        arguments.put("ruby", null);
        Map<String, String[]> read = roundTrip(arrays, arguments);
        assertEquals(arguments.keySet(), read.keySet());
        assertArrayEquals(new String[]{"a", null, "c"}, read.get("js"));
        assertArrayEquals(new String[0], read.get("python"));
        // containsKey tells a key mapped to null apart from a key that was dropped.
        assertTrue(read.containsKey("ruby"));
        assertNull(read.get("ruby"));
        assertNull(roundTrip(arrays, null));
    }

    /**
     * Only a no-argument constructor exists, so the reading side cannot rebuild this class from a
     * message; the message is always boom.
     */
    static final class NoMessageConstructorException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        NoMessageConstructorException() {
            super("boom");
        }
    }

    /**
     * Each stack element becomes one string of class, method, file and line, so two traces compare
     * as lists.
     */
    private static List<String> frames(Throwable t) {
        return Arrays.stream(t.getStackTrace()).map((e) -> e.getClassName() + "." + e.getMethodName() + "(" + e.getFileName() + ":" + e.getLineNumber() + ")").collect(Collectors.toList());
    }

    @Test
    public void throwables() {
        BinaryMarshaller<Throwable> throwables = CONFIG.lookupMarshaller(Throwable.class);
        IllegalStateException original = new IllegalStateException("engine closed");
        Throwable read = roundTrip(throwables, original);
        assertEquals(IllegalStateException.class, read.getClass());
        assertEquals("engine closed", read.getMessage());
        // Class, message and every stack frame survive the trip.
        assertEquals(frames(original), frames(read));
        // A checked exception keeps its own class too.
        assertEquals(IOException.class, roundTrip(throwables, new IOException("disk full")).getClass());

        // A class that cannot be made from a message keeps its name and message, also when it
        // crosses back.
        Throwable foreign = roundTrip(throwables, new NoMessageConstructorException());
        // Unbuildable, it arrives as a MarshalledException instead.
        assertTrue(foreign instanceof PolyglotJNIConfig.MarshalledException);
        String expected = NoMessageConstructorException.class.getName() + ": boom";
        // toString matches the original's form, for example NoMessageConstructorException's full
        // name followed by ': boom'.
        assertEquals(expected, foreign.toString());
        // Marshalling the MarshalledException again still shows the original name, not
        // MarshalledException.
        assertEquals(expected, roundTrip(throwables, foreign).toString());

        // An event exception is always a RuntimeException on the reading side.
        BinaryMarshaller<RuntimeException> exceptions = CONFIG.lookupMarshaller(RuntimeException.class, PolyglotJNIConfig.PolyglotExceptionReceiver.class);
        // Eight bytes is less than the throwable needs, so the output must grow while writing.
        BinaryOutput.ByteArrayBinaryOutput out = BinaryOutput.ByteArrayBinaryOutput.create(8);
        // Written by the plain Throwable marshaller and read by the receiver variant, the checked
        // IOException comes back as a RuntimeException whose toString still reads as the
        // IOException.
        throwables.write(out, new IOException("disk full"));
        assertEquals("java.io.IOException: disk full", exceptions.read(BinaryInput.create(out.getArray(), out.getPosition())).toString());
        assertNull(roundTrip(exceptions, null));
    }

    @Test
    public void optionDescriptorsAndValues() {
        BinaryMarshaller<OptionDescriptor> descriptors = CONFIG.lookupMarshaller(OptionDescriptor.class);
        // Every descriptor attribute is set. The key's default of 42 makes its type an integer
        // type.
        OptionDescriptor descriptor = OptionDescriptor.newBuilder(new OptionKey<>(42), "engine.Limit").help("A limit.").usageSyntax("[1, inf)").category(OptionCategory.EXPERT).stability(
                        OptionStability.EXPERIMENTAL).deprecated(true).deprecationMessage("Use engine.Other.").build();
        OptionDescriptor read = roundTrip(descriptors, descriptor);
        assertEquals("engine.Limit", read.getName());
        assertEquals("A limit.", read.getHelp());
        assertEquals("[1, inf)", read.getUsageSyntax());
        assertEquals(OptionCategory.EXPERT, read.getCategory());
        assertEquals(OptionStability.EXPERIMENTAL, read.getStability());
        assertTrue(read.isDeprecated());
        assertEquals("Use engine.Other.", read.getDeprecationMessage());
        assertEquals(42, read.getKey().getDefaultValue());
        // Conversion works after the trip: 7 is parsed, seven is refused, so the integer type was
        // rebuilt and not only its name.
        assertEquals(7, read.getKey().getType().convert("7"));
        assertThrows(IllegalArgumentException.class, () -> read.getKey().getType().convert("seven"));

        // An option map keeps its map flag, and the plain descriptor above stays without it.
        OptionDescriptor map = roundTrip(descriptors, OptionDescriptor.newBuilder(OptionKey.mapOf(String.class), "engine.IsolateOption").build());
        assertTrue(map.isOptionMap());
        assertFalse(read.isOptionMap());
        assertNull(roundTrip(descriptors, null));

        // A custom option type converts in the isolate that owns it: outside an isolate it cannot
        // be passed.
        OptionType<String> custom = new OptionType<>("Upper", String::toUpperCase);
        // Marshalling a descriptor with a custom type throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> roundTrip(descriptors, OptionDescriptor.newBuilder(new OptionKey<>("A", custom), "engine.Custom").build()));

        // The OptionValue variant marshals plain values of type Object.
        BinaryMarshaller<Object> values = CONFIG.lookupMarshaller(Object.class, PolyglotJNIConfig.OptionValue.class);
        assertEquals(5L, roundTrip(values, 5L));
        assertEquals("text", roundTrip(values, "text"));
        assertNull(roundTrip(values, null));
        // A value of no supported type is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> roundTrip(values, new Object()));
    }
}
