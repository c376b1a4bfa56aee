/*
 * Reads static fields and calls methods by name through reflection, making each member accessible
 * first. findField and findMethodInClass return null when the class or member is missing, so
 * callers get null, an empty array or -1 instead of an exception. getIntArrayField and
 * getIntConstant read fields of one class whose name is decoded from the encodedNames table.
 * getIntConstant keeps each result in a static cache.
 */
package com.norsavia.internal2;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public final class ReflectionHelper {

    /**
     * Caches getIntConstant results by name, including the -1 stored for constants that were not
     * found. It is a plain HashMap with no locking.
     */
    private static final HashMap<String, Integer> cache = new HashMap<String, Integer>();

    public static Object getStaticField(final String className, final String fieldName) {
        Object res = null;
        final Field field = findField(className, fieldName);
        if (field != null) {
            try {
                // The null receiver means only class-level (static) values are read here.
                res = field.get(null);
            } catch (final IllegalArgumentException e) {
                handleException(e);
            } catch (final IllegalAccessException e) {
                handleException(e);
            }
        }
        return res;
    }

    /**
     * The exception is swallowed, so every reflective failure becomes a null or default result.
     */
    private static void handleException(Exception e) {
    }

    @SuppressWarnings("rawtypes")
    public static Object invokeMethod(final Object receiver, final String functionName, final Class[] paramTypes, Object ... params) {
        Object response = null;
        // The method is looked up with getDeclaredMethod on the receiver's own runtime class, so a
        // method inherited from a superclass is not found and the result is null.
        final Method method = ReflectionHelper.findMethodOfObject(receiver, functionName, paramTypes);
        if (method != null) {
            try {
                response = method.invoke(receiver, params);
            } catch (final IllegalArgumentException e) {
                handleException(e);
            } catch (final IllegalAccessException e) {
                handleException(e);
            } catch (final InvocationTargetException e) {
                handleException(e);
            }
        }
        return response;
    }

    public static int[] getIntArrayField(String fieldName) {
        final String type = decodeString(encodedNames[4], encodedNames[4] + 1, encodedNames[4] + 1).intern();
        final Object result = getStaticField(type, fieldName);
        if (result != null) {
            // The cast requires the field to hold an int[]; any other type throws
            // ClassCastException.
            return (int[]) result;
        }
        return new int[0];
    }

    public static int getIntConstant(String constName) {
        // A cached -1 is returned for names that failed before, without trying the lookup again.
        if (cache.containsKey(constName)) {
            return cache.get(constName);
        }
        final String type = decodeString(encodedNames[4], encodedNames[4] + 1, encodedNames[4] + 1).intern();
        final Object result = getStaticField(type, constName);
        int constValue = -1;
        if (result != null) {
            // Field.get boxes a primitive int as an Integer, so this unboxing works for int and
            // Integer fields.
            constValue = (Integer) result;
        }
        cache.put(constName, constValue);
        return constValue;
    }

    @SuppressWarnings("rawtypes")
    private static Method findMethodOfObject(final Object object, final String name, final Class ... types) {
        String className = object.getClass().getName();
        return findMethodInClass(className, name, types);
    }

    private static Field findField(final String className, final String fieldName) {
        Field field = null;
        try {
            // getDeclaredField sees only fields declared by that class itself. setAccessible lets
            // private ones be read.
            field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
        } catch (final ClassNotFoundException e) {
            handleException(e);
        } catch (final NoSuchFieldException e) {
            handleException(e);
        }
        return field;
    }

    @SuppressWarnings("rawtypes")
    private static Method findMethodInClass(final String className, final String name, final Class ... types) {
        Method method = null;
        try {
            method = Class.forName(className).getDeclaredMethod(name, types);
            if (method != null) {
                method.setAccessible(true);
            }
        } catch (final ClassNotFoundException e) {
            handleException(e);
        } catch (final NoSuchMethodException e) {
            handleException(e);
        }
        return method;
    }

    // Decodes a string from the byte table.
    private static String decodeString(int offsetKey, int lengthKey, int valueKey) {
        final byte[] array = encodedNames;
        // The keys set the length, which is 19 minus four per key step, plus the start index and
        // the first character. Each later character subtracts the table byte and adds 12.
        final int length = 19 - 4 * lengthKey;
        int index = offsetKey + 4;
        int value = 3 * valueKey + 97;
        final byte[] chars = new byte[length];

        int pos = 0;
        while (true) {
            chars[pos] = (byte) value;
            pos++;
            index++;
            if (pos == length) {
                return new String(chars, 0);
            }
            value = value - array[index] + 12;
        }
    }

    private static int seed = 172;

    private static final byte[] encodedNames =
            new byte[] {
                    101, (byte) 145, (byte) 254, 124, (byte) 255, 22, (byte) 254, 15, 18, 17, 66,
                    (byte) 232, 58, (byte) 189, 11, 7, 25, 19, 16, 11, 2, 19
            };

}
