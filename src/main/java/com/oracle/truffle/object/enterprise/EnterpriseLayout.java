/*
 * Builds and caches object layouts for DynamicObject subclasses by reflecting over their fields
 * that carry the dynamic-field annotation and recording each field's type and raw offset. A
 * request goes through layoutOf or createLayout to getOrCreateLayout, which looks up a layout
 * keyed by class, flags and allocator strategy. On a miss it builds one from a per-class
 * LayoutInfo, which is cached separately and is built by walking the class hierarchy. Object-typed
 * and primitive fields sit in two arrays sorted by offset, and shapes and allocators index into
 * them. Both caches are static and shared by all threads, and in native-image runtime code a class
 * whose LayoutInfo was not cached beforehand is rejected.
 */
package com.oracle.truffle.object.enterprise;

import com.oracle.truffle.api.Assumption;
import com.oracle.truffle.api.CompilerAsserts;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.object.DynamicObject;
import com.oracle.truffle.api.object.Shape;
import com.oracle.truffle.object.LayoutImpl;
import com.oracle.truffle.object.LayoutStrategy;
import com.oracle.truffle.object.ShapeImpl;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.graalvm.nativeimage.ImageInfo;

/**
 * Object layout backed by the {@code @DynamicField} annotated fields of a {@link DynamicObject}
 * subclass.
 */
public final class EnterpriseLayout extends LayoutImpl {

    /**
     * Each flag is read once from a system property when the class initializes; getBooleanProperty
     * yields true only for a case-insensitive "true", so a set value such as "yes" gives false,
     * while an unset property keeps the default.
     */
    public static final boolean traceReshape = getBooleanProperty("truffle.object.TraceReshape", false);
    public static final boolean primitiveLocations = getBooleanProperty("truffle.object.PrimitiveLocations", true);
    public static final boolean integerLocations = getBooleanProperty("truffle.object.IntegerLocations", true);
    public static final boolean doubleLocations = getBooleanProperty("truffle.object.DoubleLocations", true);
    public static final boolean longLocations = getBooleanProperty("truffle.object.LongLocations", true);
    public static final boolean booleanLocations = getBooleanProperty("truffle.object.BooleanLocations", true);
    public static final boolean typedObjectLocations = getBooleanProperty("truffle.object.TypedObjectLocations", true);
    public static final boolean inObjectFields = getBooleanProperty("truffle.object.InObjectFields", true);
    public static final boolean newFinalSpeculation = getBooleanProperty("truffle.object.NewFinalSpeculation", true);

    public static final boolean newTypeSpeculation = getBooleanProperty("truffle.object.NewTypeSpeculation", true);
    public static final boolean packFields = getBooleanProperty("truffle.object.PackFields", false);

    /**
     * Integer.getInteger returns the default when the property is absent or does not parse as an
     * integer.
     */
    public static final int maxMergeDepth = Integer.getInteger("truffle.object.MaxMergeDepth", 32);
    public static final int maxMergeDiff = Integer.getInteger("truffle.object.MaxMergeDiff", 2);

    private final AllocatorStrategy allocatorStrategy;
    private final FieldInfo[] objectFieldInfos;
    private final FieldInfo[] primitiveFieldInfos;
    private final int maxPrimitiveSize;

    /**
     * Keyed by class, flags and strategy identity, so each distinct combination maps to one layout
     * instance that all threads share.
     */
    private static final ConcurrentMap<CacheKey, EnterpriseLayout> layoutCache = new ConcurrentHashMap<>();

    /**
     * Besides copying arrays, this instance supplies the annotation class that collectFields uses
     * to recognize dynamic fields.
     */
    static final ArrayCopySupport arrayCopySupport = new ArrayCopySupport();

    EnterpriseLayout(Class<? extends DynamicObject> clazz, AllocatorStrategy allocatorStrategy, LayoutInfo layoutInfo, int flags) {
        super(clazz, allocatorStrategy, flags);

        this.allocatorStrategy = allocatorStrategy;
        // These arrays are the cached LayoutInfo's own arrays, so layouts for the same class share
        // them and must not modify them.
        this.objectFieldInfos = layoutInfo.objectFields;
        this.primitiveFieldInfos = layoutInfo.primitiveFields;
        this.maxPrimitiveSize = layoutInfo.maxFieldSize;
    }

    private static LayoutInfo getLayoutInfo(Class<? extends DynamicObject> clazz) {
        Objects.requireNonNull(clazz, "DynamicObject layout class");
        return LayoutInfo.getOrCreate(clazz);
    }

    private static EnterpriseLayout getOrCreateLayout(Class<? extends DynamicObject> clazz, int flags, AllocatorStrategy strategy) {
        Objects.requireNonNull(clazz, "DynamicObject layout class");
        // Lookup followed by putIfAbsent: if two threads miss at once, both build a layout, but
        // only the first stored instance is kept and returned to both, so callers always see one
        // object per key.
        CacheKey cacheKey = new CacheKey(clazz, flags, strategy);
        EnterpriseLayout layout = layoutCache.get(cacheKey);
        if (layout != null) {
            return layout;
        }
        EnterpriseLayout newLayout = new EnterpriseLayout(clazz, strategy, getLayoutInfo(clazz), flags);
        EnterpriseLayout existingLayout = layoutCache.putIfAbsent(cacheKey, newLayout);
        return existingLayout == null ? newLayout : existingLayout;
    }

    static EnterpriseLayout createLayout(Class<? extends DynamicObject> clazz, int flags, AllocatorStrategy strategy) {
        return getOrCreateLayout(clazz, flags, strategy);
    }

    /**
     * Returns the layout for dynamic objects of the specified class using the default strategy.
     *
     * @param layoutClass Java class for which to create layout
     * @param flags behavior flags
     */
    static EnterpriseLayout layoutOf(Class<? extends DynamicObject> layoutClass, int flags) {
        return createLayout(layoutClass, flags, StrategyProvider.getDefaultStrategy());
    }

    static void registerLayoutClass(Class<? extends DynamicObject> layoutClass) {
        // Called only for its side effect of filling both caches for flags 0 and the default
        // strategy, so that the class's LayoutInfo is already present when getOrCreate later runs
        // in image runtime code, where a miss throws.
        layoutOf(layoutClass, 0);
    }

    public Class<? extends DynamicObject> getType() {
        return this.clazz;
    }

    @Override
    protected ShapeImpl newShape(Object objectType, Object sharedData, int flags, Assumption singleContextAssumption) {
        // Every shape created for this layout is a ShapeEnt bound to it.
        return new ShapeEnt(this, sharedData, objectType, flags, singleContextAssumption);
    }

    /**
     * Number of Object-typed DynamicField slots.
     */
    @Override
    protected int getObjectFieldCount() {
        return objectFieldInfos.length;
    }

    /**
     * Indices follow the offset-sorted order, so index 0 is the lowest-offset object slot; an
     * out-of-range index throws ArrayIndexOutOfBoundsException.
     */
    FieldInfo objectField(int index) {
        return objectFieldInfos[index];
    }

    FieldInfo primitiveField(int index) {
        return primitiveFieldInfos[index];
    }

    /**
     * Maps a boxed or primitive type to its width in bytes: boolean or byte to 1, short or char to
     * 2, int or float to 4, long or double to 8; any other type, such as Object, throws.
     */
    static int fieldSize(Class<?> type) {
        if (type.equals(Boolean.class) || type.equals(Byte.class) || type.equals(byte.class) || type.equals(boolean.class)) {
            return Byte.BYTES;
        }
        if (type.equals(Short.class) || type.equals(Character.class) || type.equals(char.class) || type.equals(short.class)) {
            return Short.BYTES;
        }
        if (type.equals(Float.class) || type.equals(Integer.class) || type.equals(float.class) || type.equals(int.class)) {
            return Integer.BYTES;
        }
        if (type.equals(Double.class) || type.equals(Long.class) || type.equals(double.class) || type.equals(long.class)) {
            return Long.BYTES;
        }
        throw new IllegalArgumentException("Field size for class " + type + " is not supported.");
    }

    /**
     * Number of primitive DynamicField slots.
     */
    @Override
    protected int getPrimitiveFieldCount() {
        return primitiveFieldInfos.length;
    }

    /**
     * Maximal size in bytes of any primitive field.
     */
    public int getMaxPrimitiveSize() {
        // Zero when the class has no primitive dynamic fields; 8 if any unpacked long slot exists,
        // otherwise 4, so with packFields every long becomes two int slots and the maximum is 4.
        return maxPrimitiveSize;
    }

    @Override
    public String toString() {
        return clazz.getName() + "(" + objectFieldInfos.length + "," + primitiveFieldInfos.length + ")";
    }

    @Override
    protected boolean hasObjectExtensionArray() {
        return true;
    }

    @Override
    protected boolean hasPrimitiveExtensionArray() {
        return true;
    }

    public ShapeImpl.BaseAllocator newBaseAllocator() {
        return this.getAllocatorStrategy().createAllocator(this);
    }

    public AllocatorStrategy getAllocatorStrategy() {
        return allocatorStrategy;
    }

    @Override
    protected boolean isLegacyLayout() {
        return false;
    }

    static UnsupportedOperationException unsupportedLayout() {
        // Invalidates the current compiled code before throwing, so this failure path runs in the
        // interpreter instead of being compiled in.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        throw new UnsupportedOperationException("not supported by this object layout");
    }

    static boolean getBooleanProperty(String name, boolean defaultValue) {
        String value = System.getProperty(name);
        if (value != null) {
            return value.equalsIgnoreCase("true");
        } else {
            return defaultValue;
        }
    }

    /**
     * Empties both the layout and LayoutInfo caches, so later lookups rebuild from reflection; in
     * image runtime code getOrCreate throws for any class until the caches are filled again.
     */
    static void resetNativeImageState() {
        layoutCache.clear();
        LayoutInfo.cache.clear();
    }

    /**
     * One dynamic field slot: its slot type, field name, raw offset from UnsafeAccess and the
     * class that declares it. Equality, hashing and ordering use the offset and declaring class
     * only, so type and name do not distinguish two infos.
     */
    static final class FieldInfo implements Comparable<FieldInfo> {

        private final long offset;
        private final Class<? extends DynamicObject> layoutClass;
        private final Class<?> type;
        private final String name;

        protected FieldInfo(Class<?> type, String name, long offset, Class<? extends DynamicObject> layoutClass) {
            // Checked only when assertions are enabled; a packed long is passed in as int, so no
            // other slot type reaches here.
            assert type == Object.class || type == int.class || type == long.class;
            this.offset = offset;
            this.layoutClass = layoutClass;
            this.type = type;
            this.name = name;
        }

        public Class<?> getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public long getOffset() {
            return offset;
        }

        public Class<? extends DynamicObject> getLayoutClass() {
            return layoutClass;
        }

        /**
         * Meant for primitive slots: long gives 8 and every other type is asserted to be int and
         * gives 4.
         */
        public int getFieldSize() {
            if (type == long.class) {
                return 8;
            } else {
                assert type == int.class;
                return 4;
            }
        }

        @Override
        public String toString() {
            return name + ":" + offset;
        }

        public int compareOffset(FieldInfo o) {
            return Long.compare(this.offset, o.offset);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Folds the 64-bit offset into the hash by XOR of its high and low halves, the same
            // scheme Long.hashCode uses.
            result = prime * result + (int) (offset ^ (offset >>> 32));
            result = prime * result + layoutClass.hashCode();
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof FieldInfo) {
                FieldInfo other = (FieldInfo) obj;
                return this.offset == other.offset && this.layoutClass == other.layoutClass;
            } else {
                return false;
            }
        }

        /**
         * An offset is only meaningful for instances of the declaring class, so any other receiver
         * is refused; a null receiver also fails, since isInstance(null) is false.
         */
        public void checkReceiver(DynamicObject receiver) {
            if (!getLayoutClass().isInstance(receiver)) {
                CompilerDirectives.transferToInterpreterAndInvalidate();
                throw receiverError(receiver);
            }
        }

        private IllegalArgumentException receiverError(DynamicObject receiver) {
            // Keeps the string building of the error message out of compiled code; the caller has
            // already moved execution to the interpreter.
            CompilerAsserts.neverPartOfCompilation();
            return new IllegalArgumentException("Invalid receiver type (expected " + getLayoutClass() + ", was " + String.valueOf(receiver == null ? null : receiver.getClass()) + ")");
        }

        @Override
        public int compareTo(FieldInfo o) {
            // Natural order is offset alone, so sorting a slot list orders it by memory position,
            // ancestors' and subclass fields interleaved by offset.
            return compareOffset(o);
        }

    }

    /**
     * Result of reflecting over one class's dynamic fields, cached by class alone so layouts that
     * differ only in flags or strategy share it.
     */
    private static final class LayoutInfo {
        final Class<? extends DynamicObject> layoutClass;

        final FieldInfo[] objectFields;
        final FieldInfo[] primitiveFields;

        final int maxFieldSize;

        private static final FieldInfo[] EMPTY_FIELDS = new FieldInfo[0];

        private static final ConcurrentMap<Class<? extends DynamicObject>, LayoutInfo> cache = new ConcurrentHashMap<>();

        static LayoutInfo getOrCreate(Class<? extends DynamicObject> type) {
            LayoutInfo layoutInfo = cache.get(type);
            if (layoutInfo != null) {
                return layoutInfo;
            } else {
                // Reflection-based creation is refused in image runtime code, so each layout class
                // must be registered, for example through registerLayoutClass, before that point.
                if (ImageInfo.inImageRuntimeCode()) {
                    throw new IllegalStateException("Layout not initialized ahead-of-time: " + type);
                } else {
                    return create(type);
                }
            }
        }

        private static LayoutInfo create(Class<? extends DynamicObject> type) {
            LayoutInfo newLayout = new LayoutInfo(type);
            // Same putIfAbsent handling as the layout cache: concurrent builders agree on the
            // first stored instance.
            LayoutInfo existingLayout = cache.putIfAbsent(type, newLayout);
            return existingLayout == null ? newLayout : existingLayout;
        }

        LayoutInfo(Class<? extends DynamicObject> type) {
            // asSubclass throws ClassCastException if the class is not in fact a DynamicObject
            // subclass.
            this.layoutClass = type.asSubclass(DynamicObject.class);
            List<FieldInfo> objectFieldList = new ArrayList<>();
            List<FieldInfo> primitiveFieldList = new ArrayList<>();
            // Passing DynamicObject.class as the stop class makes the walk run up to DynamicObject
            // itself, which contributes no fields.
            collectFields(type, DynamicObject.class, objectFieldList, primitiveFieldList);

            Collections.sort(objectFieldList);
            Collections.sort(primitiveFieldList);

            // The limit counts slots after packing, so a packed long counts twice; for example 600
            // object slots and 401 primitive slots give 1001 and throw.
            if (objectFieldList.size() + primitiveFieldList.size() > 1000) {
                throw new IllegalArgumentException("Too many @DynamicField annotated fields.");
            }

            objectFields = objectFieldList.toArray(EMPTY_FIELDS);
            primitiveFields = primitiveFieldList.toArray(EMPTY_FIELDS);

            // For example one int slot and one long slot give max(4, 8) = 8; with no primitive
            // slots the result stays 0.
            int maxFieldSize = 0;
            for (FieldInfo fieldInfo : primitiveFields) {
                maxFieldSize = Math.max(maxFieldSize, fieldSize(fieldInfo.getType()));
            }
            this.maxFieldSize = maxFieldSize;
        }

        /**
         * Recurses to the superclass first, so ancestors' slots are added before the class's own;
         * returns the nearest class in the chain that declares a dynamic field, or the stop class
         * when none does.
         */
        private static Class<? extends DynamicObject> collectFields(Class<? extends DynamicObject> clazz,
                        Class<? extends DynamicObject> clazzShape,
                        List<FieldInfo> objectFields, List<FieldInfo> primitiveFields) {
            if (clazz == DynamicObject.class || clazz == clazzShape) {
                return clazz;
            }

            Class<? extends DynamicObject> superLayoutClass = collectFields(clazz.getSuperclass().asSubclass(DynamicObject.class), clazzShape, objectFields, primitiveFields);

            boolean hasExtensionField = false;
            Class<? extends Annotation> dynamicFieldAnnotation = arrayCopySupport.getDynamicFieldAnnotation();
            for (Field field : clazz.getDeclaredFields()) {
                // Static and synthetic fields are skipped, and the assertion checks that none of
                // them carries the annotation.
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    assert !field.isAnnotationPresent(dynamicFieldAnnotation);
                    continue;
                }
                if (field.getAnnotation(dynamicFieldAnnotation) != null) {

                    checkFieldType(field);
                    assert field.getDeclaringClass() == clazz;
                    hasExtensionField = true;

                    if (field.getType() == Object.class) {
                        objectFields.add(new FieldInfo(field.getType(), field.getName(), UnsafeAccess.objectFieldOffset(field), clazz));
                    } else if (field.getType() == int.class) {
                        primitiveFields.add(new FieldInfo(field.getType(), field.getName(), UnsafeAccess.objectFieldOffset(field), clazz));
                    } else if (field.getType() == long.class) {
                        // With packFields on and outside image code, a long field is registered as
                        // two int slots sharing its name, at its offset and four bytes after; for
                        // example offset 16 yields int slots at 16 and 20.
                        if (packFields && !ImageInfo.inImageCode()) {
                            primitiveFields.add(new FieldInfo(int.class, field.getName(), UnsafeAccess.objectFieldOffset(field), clazz));
                            primitiveFields.add(new FieldInfo(int.class, field.getName(), UnsafeAccess.objectFieldOffset(field) + 4, clazz));
                        } else {
                            primitiveFields.add(new FieldInfo(field.getType(), field.getName(), UnsafeAccess.objectFieldOffset(field), clazz));
                        }
                    }
                }
            }

            return hasExtensionField ? clazz : superLayoutClass;
        }

        /**
         * Only non-final fields of type Object, int or long may carry the annotation; anything
         * else fails the layout's construction with IllegalArgumentException.
         */
        private static void checkFieldType(Field field) {
            if (field.getType() != Object.class && field.getType() != int.class && field.getType() != long.class) {
                throw new IllegalArgumentException("@DynamicField annotated field type must be either Object or int or long: " + field);
            }
            if (Modifier.isFinal(field.getModifiers())) {
                throw new IllegalArgumentException("@DynamicField annotated field must not be final: " + field);
            }
        }

        @Override
        public String toString() {
            return getClass().getName() + "[" + layoutClass.getName() + "]";
        }
    }

    /**
     * Routes the base support's int and Object array copies through UnsafeAccess.arrayCopy.
     */
    static final class ArrayCopySupport extends LayoutImpl.Support {

        private ArrayCopySupport() {
            super();
        }

        @Override
        protected void arrayCopy(int[] src, int[] dst, int length) {
            UnsafeAccess.arrayCopy(src, dst, length);
        }

        @Override
        protected void arrayCopy(Object[] src, Object[] dst, int length) {
            UnsafeAccess.arrayCopy(src, dst, length);
        }
    }

    /**
     * The class and strategy are compared by identity and the flags by value, with hashCode
     * consistent with that.
     */
    private static final class CacheKey {

        CacheKey(Class<? extends DynamicObject> layoutClass, int flags, AllocatorStrategy strategy) {
            this.layoutClass = layoutClass;
            this.flags = flags;
            this.strategy = strategy;
        }

        final Class<? extends DynamicObject> layoutClass;
        final int flags;
        final AllocatorStrategy strategy;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + flags;
            result = prime * result + ((layoutClass == null) ? 0 : layoutClass.hashCode());
            result = prime * result + ((strategy == null) ? 0 : strategy.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof CacheKey)) {
                return false;
            }
            CacheKey other = (CacheKey) obj;
            // Because strategies compare by identity, two distinct strategy objects give separate
            // cache entries and separate layouts.
            return layoutClass == other.layoutClass && flags == other.flags && strategy == other.strategy;
        }
    }

    @SuppressWarnings("sync-override")
    @Override
    public LayoutStrategy getStrategy() {
        // Both methods delegate to the allocator strategy: it serves as the layout strategy, and
        // each createAllocator call asks it for a base allocator bound to this layout.
        return getAllocatorStrategy();
    }

    @SuppressWarnings({"sync-override", "static-method"})
    public Shape.Allocator createAllocator() {
        return newBaseAllocator();
    }
}
