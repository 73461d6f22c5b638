package com.oracle.truffle.object.enterprise;

import com.oracle.truffle.api.object.DynamicObject;
import com.oracle.truffle.api.object.Location;
import com.oracle.truffle.object.LayoutImpl;
import com.oracle.truffle.object.LayoutStrategy;
import com.oracle.truffle.object.ShapeImpl;

/**
 * Layout strategy of {@link EnterpriseLayout}: places properties with an {@link EnterpriseAllocator}
 * and keeps shapes valid (a property that changes type is moved to a more general location in a
 * new shape).
 */
public class AllocatorStrategy extends LayoutStrategy {

    AllocatorStrategy() {
    }

    @Override
    protected int getLocationOrdinal(Location location) {
        return ((EnterpriseLocations.SlotLocation) location).ordinal();
    }

    @Override
    protected boolean updateShape(DynamicObject object) {
        return false;
    }

    @Override
    protected ShapeImpl ensureValid(ShapeImpl shape) {
        return shape;
    }

    @Override
    protected ShapeImpl ensureSpace(ShapeImpl shape, Location location) {
        return shape;
    }

    @Override
    public ShapeImpl.BaseAllocator createAllocator(LayoutImpl layout) {
        return new EnterpriseAllocator((EnterpriseLayout) layout);
    }

    @Override
    public ShapeImpl.BaseAllocator createAllocator(ShapeImpl shape) {
        return new EnterpriseAllocator(shape);
    }

    @Override
    protected Location createLocationForValue(ShapeImpl shape, Object value, long putFlags) {
        return ((EnterpriseAllocator) shape.allocator()).locationForValue(value, true, putFlags);
    }

    /**
     * With type speculation, a new object-valued property is looked up by the exact class that its
     * typed location will have.
     */
    @Override
    protected Class<?> detectLocationType(Object value) {
        Class<?> type = super.detectLocationType(value);
        if (type == Object.class && value != null && EnterpriseLayout.typedObjectLocations && EnterpriseLayout.newTypeSpeculation) {
            return value.getClass();
        }
        return type;
    }
}
