/*
 * Checks that services declared in module-info are found: the engine lists the sandbox instrument
 * and the isolate and debug cache options, and a shape for a DynamicObject layout is built as
 * ShapeEnt.
 */
package com.oracle.truffle.polyglot.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.graalvm.polyglot.Engine;
import org.junit.Test;

import com.oracle.truffle.api.object.DynamicObject;
import com.oracle.truffle.api.object.Shape;
import com.oracle.truffle.object.enterprise.ShapeEnt;

/**
 * The host finds the services that module-info provides.
 */
public class ModuleServicesTest {

    /**
     * The smallest DynamicObject subclass, used only as the layout class.
     */
    static final class TestObject extends DynamicObject {
        TestObject(Shape shape) {
            super(shape);
        }
    }

    @Test
    public void hostFindsServices() {
        // The option silences the interpreter-only warning during the build.
        try (Engine engine = Engine.newBuilder().option("engine.WarnInterpreterOnly", "false").build()) {
            assertTrue(engine.getInstruments().containsKey("sandbox"));
            assertNotNull(engine.getOptions().get("engine.SpawnIsolate"));
            assertNotNull(engine.getOptions().get("engine.DebugCacheStore"));
        }
        assertEquals(ShapeEnt.class, Shape.newBuilder().layout(TestObject.class).build().getClass());
    }
}
