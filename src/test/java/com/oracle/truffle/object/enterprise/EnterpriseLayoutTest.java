/*
 * Checks object layouts built from classes with annotated fields. The first properties occupy the
 * declared fields, removed keys leave the others readable, values that no longer fit move to more
 * general locations, an overwrite ends the final speculation, locations reject objects of another
 * class, and identical build sequences share shapes. The tests share one root shape laid out for
 * TestObject with the implicit int-to-double cast enabled. A last test runs a JavaScript program
 * in a polyglot context and checks both its exact output and, through reflection, that the layout
 * cache holds a layout for a JavaScript object class.
 */
package com.oracle.truffle.object.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.graalvm.polyglot.Context;
import org.junit.Test;

import com.oracle.truffle.api.object.DynamicObject;
import com.oracle.truffle.api.object.DynamicObjectLibrary;
import com.oracle.truffle.api.object.Location;
import com.oracle.truffle.api.object.Shape;

public class EnterpriseLayoutTest {

    /**
     * Offers two Object fields, two int fields and one long field to store properties in.
     */
    static final class TestObject extends DynamicObject {
        @DynamicField private Object o0;
        @DynamicField private Object o1;
        @DynamicField private int i0;
        @DynamicField private int i1;
        @DynamicField private long l0;

        TestObject(Shape shape) {
            super(shape);
        }
    }

    /**
     * Declares no dynamic fields; its shape is laid out for a different class, which the receiver
     * check relies on.
     */
    static final class OtherObject extends DynamicObject {
        OtherObject(Shape shape) {
            super(shape);
        }
    }

    private static final DynamicObjectLibrary LIB = DynamicObjectLibrary.getUncached();
    /**
     * allowImplicitCastIntToDouble lets a double location take ints later, which the widening test
     * relies on.
     */
    private static final Shape ROOT = Shape.newBuilder().layout(TestObject.class).allowImplicitCastIntToDouble(true).build();

    private static Location location(DynamicObject object, String key) {
        return object.getShape().getProperty(key).getLocation();
    }

    @Test
    public void propertiesFillFieldsThenExtensionArrays() {
        TestObject object = new TestObject(ROOT);
        // Twelve rounds of five value types make 60 properties, far more than the five fields.
        for (int i = 0; i < 12; i++) {
            LIB.put(object, "s" + i, "v" + i);
            LIB.put(object, "i" + i, i + 100);
            LIB.put(object, "d" + i, i + 0.5);
            LIB.put(object, "l" + i, (1L << 40) + i);
            LIB.put(object, "b" + i, i % 2 == 0);
        }
        // Compared as sets so the test does not fix which Object field holds which string.
        assertEquals(new HashSet<>(Arrays.asList("v0", "v1")), new HashSet<>(Arrays.asList(object.o0, object.o1)));
        // The first int, 100, must sit in one of the primitive fields, int or long.
        assertTrue(object.i0 == 100 || object.i1 == 100 || object.l0 == 100);
        assertTrue(LIB.removeKey(object, "s1"));
        assertTrue(LIB.removeKey(object, "d0"));
        for (int i = 0; i < 12; i++) {
            assertEquals(i == 1 ? null : "v" + i, LIB.getOrDefault(object, "s" + i, null));
            assertEquals(i + 100, LIB.getOrDefault(object, "i" + i, null));
            assertEquals(i == 0 ? null : i + 0.5, LIB.getOrDefault(object, "d" + i, null));
            assertEquals((1L << 40) + i, LIB.getOrDefault(object, "l" + i, null));
            assertEquals(i % 2 == 0, LIB.getOrDefault(object, "b" + i, null));
        }
        // 60 puts minus the two removed keys leave 58 properties.
        assertEquals(58, object.getShape().getPropertyCount());
    }

    @Test
    public void removeKeepsTheOrderOfLocations() {
        // after the remove, the long c finds one free int field only: it and all later primitives take the array
        TestObject object = new TestObject(ROOT);
        // Puts an int, a long beyond int range, a boolean, another such long and an int, in that
        // order, then removes the first int.
        LIB.put(object, "e", 1);
        LIB.put(object, "d", 1L << 40);
        LIB.put(object, "b", true);
        LIB.put(object, "c", 1L << 40);
        LIB.put(object, "a", 1);
        assertTrue(LIB.removeKey(object, "e"));
        assertEquals(1L << 40, LIB.getOrDefault(object, "c", null));
        assertEquals(1, LIB.getOrDefault(object, "a", null));
    }

    @Test
    public void valueThatNoLongerFitsMovesToMoreGeneralLocation() {
        TestObject object = new TestObject(ROOT);
        LIB.put(object, "x", 1);
        LIB.put(object, "y", "y");
        assertEquals(int.class, ((EnterpriseLocations.SlotLocation) location(object, "x")).getType());
        LIB.put(object, "x", 1.5);
        // Storing 1.5 widens x from an int location to a double location.
        assertEquals(double.class, ((EnterpriseLocations.SlotLocation) location(object, "x")).getType());
        LIB.put(object, "x", 2);
        // Because ROOT allows the int-to-double cast, the int 2 is stored in the double location
        // and reads back as 2.0.
        assertEquals(2.0, LIB.getOrDefault(object, "x", null));
        LIB.put(object, "x", "text");
        assertEquals(Object.class, ((EnterpriseLocations.SlotLocation) location(object, "x")).getType());
        // y changes from a string to an int while x keeps its string; both must still read back
        // correctly.
        LIB.put(object, "y", 3);
        assertEquals("text", LIB.getOrDefault(object, "x", null));
        assertEquals(3, LIB.getOrDefault(object, "y", null));
    }

    @Test
    public void overwriteInvalidatesFinalSpeculation() {
        TestObject object = new TestObject(ROOT);
        LIB.put(object, "x", 1);
        Location x = location(object, "x");
        // After the first write, the location is still assumed final.
        assertTrue(x.isAssumedFinal());
        LIB.put(object, "x", 2);
        // A second write of the same type keeps the location but ends the final speculation and
        // invalidates its assumption.
        assertSame(x, location(object, "x"));
        assertFalse(x.isAssumedFinal());
        assertFalse(x.getFinalAssumption().isValid());
    }

    @Test
    public void fieldLocationsRejectOtherReceivers() {
        TestObject object = new TestObject(ROOT);
        LIB.put(object, "x", "x");
        DynamicObject other = new OtherObject(Shape.newBuilder().layout(OtherObject.class).build());
        // other has a shape laid out for OtherObject, so reading x's TestObject location from it
        // must throw.
        assertThrows(IllegalArgumentException.class, () -> location(object, "x").get(other));
    }

    @Test
    public void objectsBuiltTheSameWayShareShapes() {
        TestObject a = new TestObject(ROOT);
        TestObject b = new TestObject(ROOT);
        // Both objects go through the same puts, including the int-to-double change of n and a
        // self reference in t.
        for (TestObject object : new TestObject[]{a, b}) {
            LIB.put(object, "n", 1);
            LIB.put(object, "s", "s");
            LIB.put(object, "n", 0.5);
            LIB.put(object, "t", object);
        }
        assertSame(a.getShape(), b.getShape());
        // Writing an int over the string in s moves b to a different shape than a.
        LIB.put(b, "s", 7);
        assertNotSame(a.getShape(), b.getShape());
    }

    @Test
    public void javaScriptObjectsUseTheLayout() throws ReflectiveOperationException {
        // Worked example: index 0 is a multiple of 3, 5 and 7, so y and p5 are deleted, x becomes
        // 'x0' and then 'x0' + 0.25 = "x00.25", z becomes {n: 0} and w the large number; index 35
        // is a multiple of 5 and 7 but not of 3, so it keeps y and p5, and its x becomes
        // "x350.25".
        String script = String.join("\n",
                        "class P { constructor(a) { this.a = a; this.b = 'b' + a; } sum() { return this.a + this.c; } }",
                        "class Q extends P { constructor(a) { super(a); this.c = a * 2; } }",
                        "const objs = [];",
                        "for (let i = 0; i < 300; i++) {",
                        "  const o = {x: i, y: 'y' + i, z: i / 2, w: i % 2 === 0};",
                        "  for (let k = 0; k < 10; k++) { o['p' + k] = k * i; }",
                        "  if (i % 3 === 0) { delete o.y; delete o.p5; }",
                        "  if (i % 5 === 0) { o.x = 'x' + i; o.z = {n: i}; }",
                        "  if (i % 7 === 0) { o.x += 0.25; o.w = 12345678901234; }",
                        "  objs.push(o);",
                        "}",
                        "let s = 0;",
                        "for (const o of objs) { s += o.p9 + (o.p5 === undefined ? 1 : 0) + (typeof o.x === 'number' ? o.x : 0); }",
                        "console.log(s, JSON.stringify(objs[0]), JSON.stringify(objs[35]));",
                        "const proto = {greet() { return 'hi ' + this.name; }, kind: 'proto'};",
                        "const c = Object.create(proto); c.name = 'c'; proto.kind = 1.5;",
                        "const q = new Q(3); q.a = 4.5; delete q.b;",
                        "console.log(c.greet(), c.kind, Object.keys(c).join(), q.sum(), q instanceof P, JSON.stringify(q));",
                        "const arr = [1, 2.5, 'three', {four: 4}]; arr.extra = true; arr.push(5); delete arr[1];",
                        "console.log(arr.length, JSON.stringify(arr), arr.extra, Object.keys(arr).join());");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The interpreter-only warning is turned off, and the script's console output is captured
        // in out.
        try (Context context = Context.newBuilder("js").out(out).option("engine.WarnInterpreterOnly", "false").build()) {
            context.eval("js", script);
        }
        // The joined expected text ends with an empty element, so the output must end with a line
        // break.
        assertEquals(String.join("\n",
                        "439758.5 {\"x\":\"x00.25\",\"z\":{\"n\":0},\"w\":12345678901234,\"p0\":0,\"p1\":0,\"p2\":0,\"p3\":0,\"p4\":0,\"p6\":0,\"p7\":0,\"p8\":0,\"p9\":0} " +
                                        "{\"x\":\"x350.25\",\"y\":\"y35\",\"z\":{\"n\":35},\"w\":12345678901234,\"p0\":0,\"p1\":35,\"p2\":70,\"p3\":105,\"p4\":140,\"p5\":175,\"p6\":210,\"p7\":245,\"p8\":280,\"p9\":315}",
                        "hi c 1.5 name 10.5 true {\"a\":4.5,\"c\":6}",
                        "5 [1,null,\"three\",{\"four\":4},5] true 0,2,3,4,extra", ""), out.toString(StandardCharsets.UTF_8));
        // layoutCache is a private static field, so it is read through reflection.
        Field layoutCache = EnterpriseLayout.class.getDeclaredField("layoutCache");
        layoutCache.setAccessible(true);
        // At least one cached layout must belong to a class under com.oracle.truffle.js, which
        // shows that the JavaScript objects went through this layout.
        assertTrue(((Map<?, ?>) layoutCache.get(null)).values().stream().anyMatch(layout -> ((EnterpriseLayout) layout).getType().getName().startsWith("com.oracle.truffle.js.")));
    }
}
