/*
 * Picks the storage location for each new property of an EnterpriseLayout object. Every request
 * ends in newObjectLocation or newPrimitiveLocation, which fill the layout's declared object and
 * primitive fields first and then slots of the extension arrays. They read the base allocator's
 * counters (objectFieldSize, objectArraySize, primitiveFieldSize, primitiveArraySize) as the next
 * free index, and each result goes through advance. The static EnterpriseLayout switches can
 * disable a kind of location, and the request then drops to an untyped object location.
 * locationForValue chooses a kind from the boxed value and the put flags, and
 * locationForValueUpcast chooses a wider kind when an existing location rejects a value.
 */
package com.oracle.truffle.object.enterprise;

import com.oracle.truffle.api.Assumption;
import com.oracle.truffle.api.Truffle;
import com.oracle.truffle.api.object.Location;
import com.oracle.truffle.object.Flags;
import com.oracle.truffle.object.ShapeImpl;
import com.oracle.truffle.object.enterprise.EnterpriseLayout.FieldInfo;
import com.oracle.truffle.object.enterprise.EnterpriseLocations.ObjectLocation;
import com.oracle.truffle.object.enterprise.EnterpriseLocations.PrimitiveLocation;
import com.oracle.truffle.object.enterprise.EnterpriseLocations.ValueLocation;

/**
 * Allocates property locations of an {@link EnterpriseLayout}: first the {@code @DynamicField}
 * object fields and int/long primitive fields of the layout class, then the object and primitive
 * extension arrays. The {@code truffle.object.*} flags of {@link EnterpriseLayout} decide which
 * kinds of locations are used.
 */
final class EnterpriseAllocator extends ShapeImpl.BaseAllocator {

    EnterpriseAllocator(EnterpriseLayout layout) {
        super(layout);
    }

    /**
     * AllocatorStrategy uses this form to continue from a shape and the layout form to start a
     * fresh layout.
     */
    EnterpriseAllocator(ShapeImpl shape) {
        super(shape);
    }

    private EnterpriseLayout getLayout() {
        return (EnterpriseLayout) layout;
    }

    /**
     * The two value locations differ only in the constant flag, so a declared location reports
     * isDeclared instead of isConstant.
     */
    @Override
    public Location constantLocation(Object value) {
        return new ValueLocation(value, true);
    }

    @Override
    public Location declaredLocation(Object value) {
        return new ValueLocation(value, false);
    }

    /**
     * Allocates a location of the same kind as {@code location} (used when the properties behind a
     * removed one are laid out again).
     */
    @Override
    protected Location moveLocation(Location location) {
        // The new location keeps the type, the final speculation and allowInt, but its index comes
        // from the current counters, so the property can land in a different field or slot.
        if (location instanceof PrimitiveLocation) {
            PrimitiveLocation primitive = (PrimitiveLocation) location;
            // isAssumedFinal is false once the assumption has been invalidated, so a property that
            // was overwritten is re-created without final speculation.
            return newPrimitiveLocation(primitive.getType(), location.isAssumedFinal(), primitive.allowInt);
        } else if (location instanceof ObjectLocation) {
            ObjectLocation object = (ObjectLocation) location;
            // An untyped ObjectLocation reports Object.class, so that class is mapped back to null
            // and the moved location stays untyped.
            return newObjectLocation(location.isAssumedFinal(), object.getType() == Object.class ? null : object.getType());
        }
        // Any other location, such as a ValueLocation, needs no storage and goes through advance
        // unchanged.
        return advance(location);
    }

    @Override
    protected Location newObjectLocation(boolean useFinal, boolean nonNull) {
        // nonNull is ignored because ObjectLocation has no non-null form, and null is always
        // storable.
        return newObjectLocation(useFinal, null);
    }

    @Override
    protected Location newTypedObjectLocation(boolean useFinal, Class<?> type, boolean nonNull) {
        // With typedObjectLocations off, the class is dropped and an untyped location results.
        return newObjectLocation(useFinal, EnterpriseLayout.typedObjectLocations ? type : null);
    }

    private Location newObjectLocation(boolean useFinal, Class<?> type) {
        EnterpriseLayout l = getLayout();
        // A declared field is used only while the counter is below the layout's object field
        // count. With two fields and objectFieldSize 2, the third object property goes to array
        // slot objectArraySize.
        if (EnterpriseLayout.inObjectFields && objectFieldSize < l.getObjectFieldCount()) {
            return advance(new ObjectLocation(type, l.objectField(objectFieldSize), objectFieldSize, finalAssumption(useFinal)));
        }
        // A null field marks an array slot, whose index is the current object array size.
        return advance(new ObjectLocation(type, null, objectArraySize, finalAssumption(useFinal)));
    }

    @Override
    protected Location newIntLocation(boolean useFinal) {
        // When integerLocations is off, ints are boxed into an untyped object location. The
        // double, long and boolean variants below follow the same pattern.
        return EnterpriseLayout.integerLocations ? newPrimitiveLocation(int.class, useFinal, false) : newObjectLocation(useFinal, null);
    }

    @Override
    protected Location newDoubleLocation(boolean useFinal) {
        // Requests driven by type take allowInt from the layout alone. locationForValue also ORs
        // in the implicit-cast put flags.
        return newDoubleLocation(useFinal, layout.isAllowedIntToDouble());
    }

    private Location newDoubleLocation(boolean useFinal, boolean allowInt) {
        return EnterpriseLayout.doubleLocations ? newPrimitiveLocation(double.class, useFinal, allowInt) : newObjectLocation(useFinal, null);
    }

    @Override
    protected Location newLongLocation(boolean useFinal) {
        return newLongLocation(useFinal, layout.isAllowedIntToLong());
    }

    private Location newLongLocation(boolean useFinal, boolean allowInt) {
        return EnterpriseLayout.longLocations ? newPrimitiveLocation(long.class, useFinal, allowInt) : newObjectLocation(useFinal, null);
    }

    @Override
    protected Location newBooleanLocation(boolean useFinal) {
        return EnterpriseLayout.booleanLocations ? newPrimitiveLocation(boolean.class, useFinal, false) : newObjectLocation(useFinal, null);
    }

    /**
     * A long or double needs an 8-byte field, two 4-byte fields or two primitive array slots; an int
     * or boolean needs one field or one array slot.
     */
    private Location newPrimitiveLocation(Class<?> type, boolean useFinal, boolean allowInt) {
        // primitiveLocations is a master switch that overrides the per-type switches.
        if (!EnterpriseLayout.primitiveLocations) {
            return newObjectLocation(useFinal, null);
        }
        boolean wide = type == long.class || type == double.class;
        EnterpriseLayout l = getLayout();
        int index = primitiveFieldSize;
        // The primitiveArraySize == 0 test means that once any primitive has gone to the array,
        // later primitives stay in the array even if a declared field is still free.
        if (EnterpriseLayout.inObjectFields && index < l.getPrimitiveFieldCount() && primitiveArraySize == 0) {
            FieldInfo field = l.primitiveField(index);
            // An 8-byte field takes any primitive type, and a 4-byte field takes an int or boolean
            // on its own.
            if (!wide || field.getFieldSize() == 8) {
                return advance(new PrimitiveLocation(type, allowInt, field, null, index, 1, finalAssumption(useFinal)));
            } else if (index + 1 < l.getPrimitiveFieldCount() && l.primitiveField(index + 1).getFieldSize() == 4) {
                return advance(new PrimitiveLocation(type, allowInt, field, l.primitiveField(index + 1), index, 2, finalAssumption(useFinal)));
            }
        }
        // The primitive array is int[], so a long or double takes two consecutive slots.
        return advance(new PrimitiveLocation(type, allowInt, null, null, primitiveArraySize, wide ? 2 : 1, finalAssumption(useFinal)));
    }

    private static Assumption finalAssumption(boolean useFinal) {
        // Each final location gets its own assumption. Null means no speculation, and SlotLocation
        // then reports NEVER_VALID.
        return useFinal && EnterpriseLayout.newFinalSpeculation ? Truffle.getRuntime().createAssumption("final location") : null;
    }

    @Override
    protected Location locationForValue(Object value, boolean useFinal, boolean nonNull) {
        // Put flags of 0 mean no constant or declaration and no implicit casts, and nonNull is not
        // used.
        return locationForValue(value, useFinal, 0);
    }

    Location locationForValue(Object value, boolean useFinal, long putFlags) {
        // The constant and declaration flags win over the value's type, so an Integer put with the
        // constant flag gets a ValueLocation.
        if (Flags.isConstant(putFlags)) {
            return constantLocation(value);
        } else if (Flags.isDeclaration(putFlags)) {
            return declaredLocation(value);
        } else if (value instanceof Integer) {
            return newIntLocation(useFinal);
        } else if (value instanceof Double) {
            return newDoubleLocation(useFinal, Flags.isImplicitCastIntToDouble(putFlags) || layout.isAllowedIntToDouble());
        } else if (value instanceof Long) {
            return newLongLocation(useFinal, Flags.isImplicitCastIntToLong(putFlags) || layout.isAllowedIntToLong());
        } else if (value instanceof Boolean) {
            return newBooleanLocation(useFinal);
        } else if (value != null && EnterpriseLayout.newTypeSpeculation) {
            return newTypedObjectLocation(useFinal, value.getClass(), true);
        }
        return newObjectLocation(useFinal, null);
    }

    @Override
    protected Location locationForType(Class<?> type, boolean useFinal, boolean nonNull) {
        if (type == int.class) {
            return newIntLocation(useFinal);
        } else if (type == double.class) {
            return newDoubleLocation(useFinal);
        } else if (type == long.class) {
            return newLongLocation(useFinal);
        } else if (type == boolean.class) {
            return newBooleanLocation(useFinal);
        }
        // Only object types pass nonNull on, and Object.class becomes null, which means untyped.
        return newTypedObjectLocation(useFinal, type == Object.class ? null : type, nonNull);
    }

    /**
     * Returns a more general location for a value that {@code location} cannot store: a constant
     * or declared location gives way to a location for the value, an int location of an unshared
     * shape widens to long or double where the layout or the put flags allow it, every other
     * location to an untyped object location.
     */
    @Override
    protected Location locationForValueUpcast(Object value, Location location, long putFlags) {
        if (location instanceof ValueLocation) {
            // A location stays constant only if both the old location and the put flags are
            // constant. Otherwise a fresh non-final location is chosen with flags 0, so implicit
            // casts are not carried over.
            return location.isConstant() && Flags.isConstant(putFlags) ? constantLocation(value) : locationForValue(value, false, 0);
        } else if (location instanceof PrimitiveLocation && ((PrimitiveLocation) location).getType() == int.class && !shared) {
            if (value instanceof Long && (layout.isAllowedIntToLong() || Flags.isImplicitCastIntToLong(putFlags))) {
                return newLongLocation(false, true);
            } else if (value instanceof Double && (layout.isAllowedIntToDouble() || Flags.isImplicitCastIntToDouble(putFlags))) {
                return newDoubleLocation(false, true);
            }
        }
        // Anything else falls back to a non-final untyped object location, including an int
        // location in a shared shape or a double without permission to widen.
        return newObjectLocation(false, null);
    }
}
