/*
 * Shape class for EnterpriseLayout objects. It adds no state and only makes shapes built through
 * its factory ShapeEnt instances again.
 */
package com.oracle.truffle.object.enterprise;

import com.oracle.truffle.api.Assumption;
import com.oracle.truffle.api.object.Layout;
import com.oracle.truffle.api.object.Shape;
import com.oracle.truffle.object.PropertyMap;
import com.oracle.truffle.object.ShapeImpl;
import com.oracle.truffle.object.Transition;

/**
 * Shape of objects with an {@link EnterpriseLayout}.
 */
public final class ShapeEnt extends ShapeImpl {

    /**
     * Creates a root shape.
     */
    ShapeEnt(Layout layout, Object sharedData, Object objectType, int flags, Assumption singleContextAssumption) {
        // The base constructor takes objectType before sharedData, the reverse of this signature's
        // order.
        super(layout, objectType, sharedData, flags, singleContextAssumption);
    }

    ShapeEnt(Layout layout, Object sharedData, ShapeImpl parent, Object objectType, PropertyMap propertyMap, Transition transition, Shape.Allocator allocator, int flags) {
        super(layout, parent, objectType, sharedData, propertyMap, transition, allocator, flags);
    }

    /**
     * Shapes built through this factory are ShapeEnt again.
     */
    @Override
    protected ShapeImpl createShape(Layout layout, Object sharedData, ShapeImpl parent, Object objectType, PropertyMap propertyMap, Transition transition, Shape.Allocator allocator, int flags) {
        return new ShapeEnt(layout, sharedData, parent, objectType, propertyMap, transition, allocator, flags);
    }
}
