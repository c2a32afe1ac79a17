/*
 * Stand-in for the icepick library: the base of the per-class injectors (a class X may have an
 * injector named X$$Icepick that saves and restores X's @State fields), and the Helper they use
 * to write and read values under keys that carry the injector's prefix.
 */
package icepick;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class Injector {

    /** Injector for one class; this base saves and restores nothing. */
    public static class Object<T> extends Injector {
        public void restore(T target, Bundle state) {
        }

        public void save(T target, Bundle state) {
        }
    }

    /** Writes and reads values under baseKey + name, handing a name with a Bundler to it. */
    public static class Helper {
        private final String baseKey;
        private final Map<String, Bundler<?>> bundlers;

        public Helper(String baseKey, Map<String, Bundler<?>> bundlers) {
            this.baseKey = baseKey;
            this.bundlers = bundlers;
        }

        private String key(String name) {
            return baseKey + name;
        }

        @SuppressWarnings("deprecation")
        public <T extends Parcelable> ArrayList<T> getParcelableArrayList(Bundle state, String name) {
            return state.getParcelableArrayList(key(name));
        }

        public void putParcelableArrayList(Bundle state, String name, ArrayList<? extends Parcelable> value) {
            state.putParcelableArrayList(key(name), value);
        }

        public boolean contains(Bundle state, String name) {
            return state.containsKey(key(name));
        }

        /** Reads a value written by put; a name with a Bundler is read by it. */
        @SuppressWarnings({"unchecked", "deprecation"})
        public java.lang.Object get(Bundle state, String name) {
            Bundler<?> bundler = bundlers == null ? null : bundlers.get(name);
            if (bundler != null) {
                return bundler.get(key(name), state);
            }
            return state.get(key(name));
        }

        /** Writes a value by its runtime type; a name with a Bundler is written by it. */
        @SuppressWarnings("unchecked")
        public void put(Bundle state, String name, java.lang.Object value) {
            // This stub picks the Bundle method from the value's runtime type, while the library's
            // generated injectors pick it from the field's declared type. Here a null is stored
            // with putString, and an empty ArrayList, or one holding items that are not
            // Parcelable, falls through to putSerializable.
            String key = key(name);
            Bundler<java.lang.Object> bundler = bundlers == null ? null : (Bundler<java.lang.Object>) bundlers.get(name);
            if (bundler != null) {
                bundler.put(key, value, state);
            } else if (value == null) {
                state.putString(key, null);
            } else if (value instanceof Boolean) {
                state.putBoolean(key, (Boolean) value);
            } else if (value instanceof Byte) {
                state.putByte(key, (Byte) value);
            } else if (value instanceof Character) {
                state.putChar(key, (Character) value);
            } else if (value instanceof Short) {
                state.putShort(key, (Short) value);
            } else if (value instanceof Integer) {
                state.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                state.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                state.putFloat(key, (Float) value);
            } else if (value instanceof Double) {
                state.putDouble(key, (Double) value);
            } else if (value instanceof String) {
                state.putString(key, (String) value);
            } else if (value instanceof Bundle) {
                state.putBundle(key, (Bundle) value);
            } else if (value instanceof Parcelable) {
                state.putParcelable(key, (Parcelable) value);
            } else if (value instanceof CharSequence) {
                state.putCharSequence(key, (CharSequence) value);
            } else if (value instanceof boolean[]) {
                state.putBooleanArray(key, (boolean[]) value);
            } else if (value instanceof byte[]) {
                state.putByteArray(key, (byte[]) value);
            } else if (value instanceof char[]) {
                state.putCharArray(key, (char[]) value);
            } else if (value instanceof short[]) {
                state.putShortArray(key, (short[]) value);
            } else if (value instanceof int[]) {
                state.putIntArray(key, (int[]) value);
            } else if (value instanceof long[]) {
                state.putLongArray(key, (long[]) value);
            } else if (value instanceof float[]) {
                state.putFloatArray(key, (float[]) value);
            } else if (value instanceof double[]) {
                state.putDoubleArray(key, (double[]) value);
            } else if (value instanceof String[]) {
                state.putStringArray(key, (String[]) value);
            } else if (value instanceof Parcelable[]) {
                state.putParcelableArray(key, (Parcelable[]) value);
            } else if (value instanceof CharSequence[]) {
                state.putCharSequenceArray(key, (CharSequence[]) value);
            } else if (value instanceof ArrayList && allOf((ArrayList<?>) value, Parcelable.class)) {
                state.putParcelableArrayList(key, (ArrayList<? extends Parcelable>) value);
            } else if (value instanceof SparseArray) {
                state.putSparseParcelableArray(key, (SparseArray<? extends Parcelable>) value);
            } else if (value instanceof Serializable) {
                state.putSerializable(key, (Serializable) value);
            } else {
                throw new IllegalArgumentException("Cannot put " + value.getClass().getName() + " into a Bundle: " + key);
            }
        }

        private static boolean allOf(ArrayList<?> list, Class<?> type) {
            for (java.lang.Object item : list) {
                if (item != null && !type.isInstance(item)) {
                    return false;
                }
            }
            return !list.isEmpty();
        }
    }
}
