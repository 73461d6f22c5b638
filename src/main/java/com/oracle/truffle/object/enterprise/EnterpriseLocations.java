/*
 * Defines the property locations of EnterpriseLayout shapes. Value locations keep one value inside
 * the location and store nothing in the object. Slot locations read and write a declared field
 * through UnsafeAccess, or an element of the extension array obtained from
 * EnterpriseLayout.arrayCopySupport. Each set checks canStore first and raises
 * incompatibleLocation on a mismatch; EnterpriseAllocator.locationForValueUpcast supplies wider
 * locations for such values. Primitive locations reduce every value to 64 raw bits, so one storage
 * path serves int, long, double and boolean.
 */
package com.oracle.truffle.object.enterprise;

import java.util.Objects;

import com.oracle.truffle.api.Assumption;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.object.DynamicObject;
import com.oracle.truffle.api.object.IncompatibleLocationException;
import com.oracle.truffle.object.LocationImpl;
import com.oracle.truffle.object.enterprise.EnterpriseLayout.FieldInfo;

/**
 * The property locations of {@link EnterpriseLayout}.
 */
final class EnterpriseLocations {

    private EnterpriseLocations() {
    }

    /**
     * A location whose value is kept in the location itself (a constant or a declared value).
     */
    static final class ValueLocation extends LocationImpl {

        /**
         * get ignores the store, so every object of a shape with this location reads this same
         * value.
         */
        private final Object value;
        private final boolean constant;

        ValueLocation(Object value, boolean constant) {
            this.value = value;
            this.constant = constant;
        }

        @Override
        public Object get(DynamicObject store, boolean guard) {
            return value;
        }

        @Override
        protected void set(DynamicObject store, Object newValue, boolean guard, boolean init) throws IncompatibleLocationException {
            // Nothing is written; a value equal to the kept one is accepted silently.
            if (!canStore(newValue)) {
                // On the initializing put, a mismatch leaves compiled code and raises
                // UnsupportedOperationException rather than the incompatible-location exception.
                if (init) {
                    CompilerDirectives.transferToInterpreterAndInvalidate();
                    throw new UnsupportedOperationException();
                }
                throw incompatibleLocation();
            }
        }

        @Override
        public boolean canStore(Object newValue) {
            // The identity test lets null match null, and equals is called only on a non-null kept
            // value. A different Integer instance holding the same number is still accepted.
            return value == newValue || (value != null && equalsBoundary(value, newValue));
        }

        /**
         * TruffleBoundary keeps the call to an arbitrary equals out of compiled code.
         */
        @CompilerDirectives.TruffleBoundary
        private static boolean equalsBoundary(Object a, Object b) {
            return a.equals(b);
        }

        @Override
        public boolean isConstant() {
            return constant;
        }

        @Override
        public boolean isDeclared() {
            return !constant;
        }

        @Override
        public boolean isValue() {
            return true;
        }

        @Override
        public void accept(LocationVisitor locationVisitor) {
        }

        @Override
        public boolean equals(Object obj) {
            // A constant and a declared location with the same value are not equal. hashCode uses
            // only the value, which stays consistent with this.
            return obj instanceof ValueLocation && ((ValueLocation) obj).constant == constant && Objects.equals(((ValueLocation) obj).value, value);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(value);
        }
    }

    /**
     * A location in a {@code @DynamicField} field ({@code field != null}) or in an extension array
     * slot ({@code field == null}), covering {@code count} field or array indices from
     * {@code index}. A location created for a new property may speculate that its value is never
     * overwritten; the first overwrite invalidates the final assumption.
     */
    abstract static class SlotLocation extends LocationImpl {

        /**
         * type is null for an untyped object location, index is a field index or an array index,
         * and count is how many consecutive fields or int slots are covered.
         */
        protected final Class<?> type;
        protected final FieldInfo field;
        protected final int index;
        protected final int count;
        protected final boolean allowInt;
        /**
         * Null means the location does not speculate on final.
         */
        private final Assumption finalAssumption;

        SlotLocation(Class<?> type, FieldInfo field, int index, int count, boolean allowInt, Assumption finalAssumption) {
            this.type = type;
            this.field = field;
            this.index = index;
            this.count = count;
            this.allowInt = allowInt;
            this.finalAssumption = finalAssumption;
        }

        abstract void write(DynamicObject store, Object value);

        @Override
        protected final void set(DynamicObject store, Object value, boolean guard, boolean init) throws IncompatibleLocationException {
            // The check runs before the assumption is touched, so a rejected value does not
            // invalidate the final speculation.
            if (!canStore(value)) {
                throw incompatibleLocation();
            }
            // Initializing writes do not count as overwrites. The first later write deoptimizes
            // code that relied on the value and invalidates the assumption.
            if (!init && finalAssumption != null && finalAssumption.isValid()) {
                CompilerDirectives.transferToInterpreterAndInvalidate();
                finalAssumption.invalidate("location overwritten");
            }
            write(store, value);
        }

        @Override
        public boolean isAssumedFinal() {
            // Becomes false after the first overwrite, which EnterpriseAllocator.moveLocation
            // relies on.
            return finalAssumption != null && finalAssumption.isValid();
        }

        @Override
        public Assumption getFinalAssumption() {
            // NEVER_VALID instead of null lets callers check the assumption without a null test.
            return finalAssumption == null ? Assumption.NEVER_VALID : finalAssumption;
        }

        /**
         * Orders locations by storage area and index, as the moves of a property removal need it.
         */
        final int ordinal() {
            // Primitive locations add MIN_VALUE + 1 so they sort before object ones, and array
            // slots add 1000 so they sort after fields of the same kind. For example, object field
            // 2 gives 2 and object array slot 2 gives 1002.
            return (isPrimitive() ? Integer.MIN_VALUE + 1 : 0) + (field == null ? 1000 : 0) + index;
        }

        @Override
        public final void accept(LocationVisitor visitor) {
            if (field != null) {
                if (isPrimitive()) {
                    visitor.visitPrimitiveField(index, count);
                } else {
                    visitor.visitObjectField(index, count);
                }
            } else if (isPrimitive()) {
                visitor.visitPrimitiveArray(index, count);
            } else {
                visitor.visitObjectArray(index, count);
            }
        }

        @Override
        public final boolean equals(Object obj) {
            // Exact class equality keeps object and primitive locations apart. The final
            // assumption is ignored, so two locations on the same slot with different speculation
            // are equal.
            if (obj == null || obj.getClass() != getClass()) {
                return false;
            }
            SlotLocation other = (SlotLocation) obj;
            return type == other.type && Objects.equals(field, other.field) && index == other.index && count == other.count && allowInt == other.allowInt;
        }

        @Override
        public final int hashCode() {
            return Objects.hash(type, field, index, count);
        }
    }

    /**
     * A location holding any object, or, if {@code type} is set, only instances of that type.
     */
    static final class ObjectLocation extends SlotLocation {

        /**
         * An object location always covers one index and never takes the int widening.
         */
        ObjectLocation(Class<?> type, FieldInfo field, int index, Assumption finalAssumption) {
            super(type, field, index, 1, false, finalAssumption);
        }

        @Override
        public Class<?> getType() {
            return type == null ? Object.class : type;
        }

        @Override
        public boolean canStore(Object value) {
            // Null is storable even in a typed location.
            return type == null || value == null || type.isInstance(value);
        }

        @Override
        public Object get(DynamicObject store, boolean guard) {
            if (field != null) {
                field.checkReceiver(store);
                return UnsafeAccess.getObject(store, field.getOffset());
            }
            // For array slots, index is the position in the object extension array.
            return EnterpriseLayout.arrayCopySupport.getObjectArray(store)[index];
        }

        @Override
        void write(DynamicObject store, Object value) {
            if (field != null) {
                field.checkReceiver(store);
                UnsafeAccess.putObject(store, field.getOffset(), value);
            } else {
                EnterpriseLayout.arrayCopySupport.getObjectArray(store)[index] = value;
            }
        }

        @Override
        protected void clear(DynamicObject store) {
            // Writing null drops the reference held by the object.
            write(store, null);
        }
    }

    /**
     * An int, long, double or boolean location. Its value is kept as raw bits: in one int or long
     * field, in two int fields ({@code field2}), or in one or two int slots of the primitive array.
     * A long or double location with {@code allowInt} also takes int values.
     */
    static final class PrimitiveLocation extends SlotLocation {

        /**
         * The second 4-byte field of a long or double split over two fields; otherwise null.
         */
        private final FieldInfo field2;

        PrimitiveLocation(Class<?> type, boolean allowInt, FieldInfo field, FieldInfo field2, int index, int count, Assumption finalAssumption) {
            super(type, field, index, count, allowInt, finalAssumption);
            this.field2 = field2;
        }

        @Override
        public boolean isPrimitive() {
            return true;
        }

        @Override
        public Class<?> getType() {
            return type;
        }

        @Override
        public boolean canStore(Object value) {
            // A long or double location takes an Integer only with allowInt, so putting 3 into a
            // plain double location fails and needs an upcast.
            if (type == int.class) {
                return value instanceof Integer;
            } else if (type == boolean.class) {
                return value instanceof Boolean;
            } else if (type == long.class) {
                return value instanceof Long || (allowInt && value instanceof Integer);
            }
            return value instanceof Double || (allowInt && value instanceof Integer);
        }

        @Override
        public Object get(DynamicObject store, boolean guard) {
            // Decoding: an int keeps the low 32 bits, and a boolean is true for any non-zero bits.
            long bits = getBits(store);
            if (type == int.class) {
                return (int) bits;
            } else if (type == long.class) {
                return bits;
            } else if (type == double.class) {
                return Double.longBitsToDouble(bits);
            }
            return bits != 0;
        }

        @Override
        void write(DynamicObject store, Object value) {
            long bits;
            if (value instanceof Integer) {
                int i = (Integer) value;
                // An int in a double location is converted to a double first, so 3 reads back as
                // 3.0. Elsewhere it is sign-extended, so -1 reads back as long -1.
                bits = type == double.class ? Double.doubleToRawLongBits(i) : i;
            } else if (value instanceof Double) {
                bits = Double.doubleToRawLongBits((Double) value);
            } else if (value instanceof Long) {
                bits = (Long) value;
            } else {
                // The remaining case is Boolean, stored as 1 or 0.
                bits = (Boolean) value ? 1 : 0;
            }
            setBits(store, bits);
        }

        private long getBits(DynamicObject store) {
            if (field == null) {
                int[] array = EnterpriseLayout.arrayCopySupport.getPrimitiveArray(store);
                // A two-slot value keeps the high word at index and the low word at index + 1.
                return count == 1 ? array[index] : join(array[index], array[index + 1]);
            }
            field.checkReceiver(store);
            // An 8-byte field holds the whole value; a single 4-byte field is read as an int and
            // sign-extended.
            if (field.getFieldSize() == 8) {
                return UnsafeAccess.getLong(store, field.getOffset());
            } else if (count == 1) {
                return UnsafeAccess.getInt(store, field.getOffset());
            }
            field2.checkReceiver(store);
            // A split value keeps its high word in field and its low word in field2.
            return join(UnsafeAccess.getInt(store, field.getOffset()), UnsafeAccess.getInt(store, field2.getOffset()));
        }

        private void setBits(DynamicObject store, long bits) {
            if (field == null) {
                int[] array = EnterpriseLayout.arrayCopySupport.getPrimitiveArray(store);
                if (count == 1) {
                    array[index] = (int) bits;
                } else {
                    // The high word is written first, mirroring getBits.
                    array[index] = (int) (bits >>> 32);
                    array[index + 1] = (int) bits;
                }
                return;
            }
            field.checkReceiver(store);
            if (field.getFieldSize() == 8) {
                UnsafeAccess.putLong(store, field.getOffset(), bits);
            } else if (count == 1) {
                UnsafeAccess.putInt(store, field.getOffset(), (int) bits);
            } else {
                field2.checkReceiver(store);
                UnsafeAccess.putInt(store, field.getOffset(), (int) (bits >>> 32));
                UnsafeAccess.putInt(store, field2.getOffset(), (int) bits);
            }
        }

        private static long join(int high, int low) {
            // Masking stops the low word from sign-extending over the high word: join(1, -1) gives
            // 0x1FFFFFFFF, not -1.
            return ((long) high << 32) | (low & 0xFFFFFFFFL);
        }
    }
}
