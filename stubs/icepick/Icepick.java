/*
 * Stand-in for the icepick library: saves the @State fields of an object into a Bundle and
 * restores them from it. For each class from the object's own up to Object, an injector class
 * named <class>$$Icepick does the work when one exists; otherwise the class's @State fields are
 * read and written by reflection, under the same keys ("<class>$$Icepick.<field>").
 */
package icepick;

import android.os.Bundle;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Icepick {

    private static final String SUFFIX = "$$Icepick";
    private static final Map<Class<?>, Injector.Object<Object>> INJECTORS = new HashMap<>();
    private static final Injector.Object<Object> NO_INJECTOR = new Injector.Object<>();

    private Icepick() {
    }

    public static <T> void saveInstanceState(T target, Bundle state) {
        if (target == null || state == null) {
            return;
        }
        // Unlike the library, every class in the chain is handled here, so a generated injector
        // that also calls its parent's would save those fields twice.
        for (Class<?> type = target.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            Injector.Object<Object> injector = injectorFor(type);
            if (injector != NO_INJECTOR) {
                injector.save(target, state);
            } else {
                saveFields(type, target, state);
            }
        }
    }

    public static <T> void restoreInstanceState(T target, Bundle state) {
        if (target == null || state == null) {
            return;
        }
        for (Class<?> type = target.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            Injector.Object<Object> injector = injectorFor(type);
            if (injector != NO_INJECTOR) {
                injector.restore(target, state);
            } else {
                restoreFields(type, target, state);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static synchronized Injector.Object<Object> injectorFor(Class<?> type) {
        Injector.Object<Object> injector = INJECTORS.get(type);
        if (injector == null) {
            injector = NO_INJECTOR;
            try {
                Class<?> injectorClass = Class.forName(type.getName() + SUFFIX, true, type.getClassLoader());
                if (Injector.Object.class.isAssignableFrom(injectorClass)) {
                    injector = (Injector.Object<Object>) injectorClass.getDeclaredConstructor().newInstance();
                }
            } catch (ClassNotFoundException e) {
                injector = NO_INJECTOR;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Cannot create " + type.getName() + SUFFIX, e);
            }
            INJECTORS.put(type, injector);
        }
        return injector;
    }

    private static List<Field> stateFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(State.class) && !Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static Injector.Helper helperFor(Class<?> type, List<Field> fields) {
        Map<String, Bundler<?>> bundlers = new HashMap<>();
        for (Field field : fields) {
            Class<? extends Bundler> bundlerClass = field.getAnnotation(State.class).value();
            if (bundlerClass != Bundler.class) {
                try {
                    bundlers.put(field.getName(), bundlerClass.getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Cannot create bundler " + bundlerClass.getName(), e);
                }
            }
        }
        return new Injector.Helper(type.getName() + SUFFIX + ".", bundlers);
    }

    private static void saveFields(Class<?> type, Object target, Bundle state) {
        List<Field> fields = stateFields(type);
        if (fields.isEmpty()) {
            return;
        }
        Injector.Helper helper = helperFor(type, fields);
        for (Field field : fields) {
            try {
                helper.put(state, field.getName(), field.get(target));
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Cannot read " + field, e);
            }
        }
    }

    private static void restoreFields(Class<?> type, Object target, Bundle state) {
        List<Field> fields = stateFields(type);
        if (fields.isEmpty()) {
            return;
        }
        Injector.Helper helper = helperFor(type, fields);
        for (Field field : fields) {
            if (!helper.contains(state, field.getName())) {
                continue;
            }
            Object value = helper.get(state, field.getName());
            if (value == null && field.getType().isPrimitive()) {
                continue;
            }
            try {
                field.set(target, value);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Cannot write " + field, e);
            }
        }
    }
}
