package com.oracle.truffle.object.enterprise;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Raw access to the {@code @DynamicField} fields of dynamic objects and copying of their extension
 * arrays.
 */
final class UnsafeAccess {

    private static final Unsafe UNSAFE = getUnsafe();

    private UnsafeAccess() {
    }

    static long objectFieldOffset(Field field) {
        return UNSAFE.objectFieldOffset(field);
    }

    static Object getObject(Object object, long offset) {
        return UNSAFE.getObject(object, offset);
    }

    static void putObject(Object object, long offset, Object value) {
        UNSAFE.putObject(object, offset, value);
    }

    static int getInt(Object object, long offset) {
        return UNSAFE.getInt(object, offset);
    }

    static void putInt(Object object, long offset, int value) {
        UNSAFE.putInt(object, offset, value);
    }

    static long getLong(Object object, long offset) {
        return UNSAFE.getLong(object, offset);
    }

    static void putLong(Object object, long offset, long value) {
        UNSAFE.putLong(object, offset, value);
    }

    /**
     * Copies the first {@code length} elements of {@code src} to {@code dst}.
     */
    static void arrayCopy(int[] src, int[] dst, int length) {
        System.arraycopy(src, 0, dst, 0, length);
    }

    /**
     * Copies the first {@code length} elements of {@code src} to {@code dst}.
     */
    static void arrayCopy(Object[] src, Object[] dst, int length) {
        System.arraycopy(src, 0, dst, 0, length);
    }

    private static Unsafe getUnsafe() {
        try {
            Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            return (Unsafe) theUnsafe.get(null);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
