// Part of the stand-in for Firebase Firestore: turns the app's objects into the plain values the
// in-process database stores (maps, lists, String, Boolean, Long, Double, Date) and back into model
// objects (no-arg constructor, setters, fields; numbers converted to the property's type; generic
// element types of lists read by reflection; unknown fields skipped).
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Mapper {

    private Mapper() {
    }

    // ---------------------------------------------------------------- writing

    /** The document data for a map or bean given to set(). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> toMap(Object data) {
        if (data == null) {
            throw new NullPointerException("Provided data must not be null.");
        }
        Object value = toValue(data);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable POJO object, but it was "
                    + data.getClass().getName());
        }
        return (Map<String, Object>) value;
    }

    /** A fresh stored form of any value the app writes. */
    static Object toValue(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) {
            return v;
        }
        // Short and Byte become Long here, and any other Number type becomes Double below, whereas
        // Firestore accepts only Integer, Long, Float and Double and throws for other Number
        // types.
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                // Any key is turned into a string here, whereas Firestore throws for maps whose
                // keys are not strings.
                out.put(String.valueOf(e.getKey()), toValue(e.getValue()));
            }
            return out;
        }
        if (v instanceof Collection) {
            List<Object> out = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                out.add(toValue(o));
            }
            return out;
        }
        return beanToMap(v);
    }

    private static Map<String, Object> beanToMap(Object bean) {
        Map<String, Object> out = new LinkedHashMap<>();
        Class<?> type = bean.getClass();
        try {
            for (Field f : type.getFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod)) {
                    continue;
                }
                putProperty(out, f.getName(), f.get(bean), f.isAnnotationPresent(ServerTimestamp.class));
            }
            for (Method m : type.getMethods()) {
                String prop = getterProperty(m);
                if (prop == null) {
                    continue;
                }
                Field f = findField(type, prop);
                boolean stamp = m.isAnnotationPresent(ServerTimestamp.class)
                        || (f != null && f.isAnnotationPresent(ServerTimestamp.class));
                m.setAccessible(true);
                putProperty(out, prop, m.invoke(bean), stamp);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Could not serialize " + type.getName(), e.getCause());
        }
        return out;
    }

    private static void putProperty(Map<String, Object> out, String name, Object value, boolean serverTimestamp) {
        if (value == null && serverTimestamp) {
            // A null @ServerTimestamp property gets this device's current time at write, whereas
            // Firestore stores a sentinel that the server replaces with its own commit time.
            out.put(name, new Date());
        } else {
            out.put(name, toValue(value));
        }
    }

    /** The property a bean getter (getX(), or isX() returning a boolean) stands for, else null. */
    private static String getterProperty(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0 || m.isBridge() || m.isSynthetic()
                || m.getDeclaringClass() == Object.class || m.getReturnType() == void.class) {
            return null;
        }
        String name = m.getName();
        if (name.startsWith("get") && name.length() > 3) {
            return decapitalize(name.substring(3));
        }
        Class<?> r = m.getReturnType();
        if (name.startsWith("is") && name.length() > 2 && (r == boolean.class || r == Boolean.class)) {
            return decapitalize(name.substring(2));
        }
        return null;
    }

    private static String decapitalize(String s) {
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    private static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers())) {
                    return f;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- stored values

    /** A deep copy of a stored value. */
    static Object copy(Object v) {
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                out.put(String.valueOf(e.getKey()), copy(e.getValue()));
            }
            return out;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) v) {
                out.add(copy(o));
            }
            return out;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    /** Merges src into target; nested maps are merged field by field. */
    @SuppressWarnings("unchecked")
    static void merge(Map<String, Object> target, Map<String, Object> src) {
        for (Map.Entry<String, Object> e : src.entrySet()) {
            Object old = target.get(e.getKey());
            if (old instanceof Map && e.getValue() instanceof Map) {
                merge((Map<String, Object>) old, (Map<String, Object>) e.getValue());
            } else {
                target.put(e.getKey(), e.getValue());
            }
        }
    }

    // ---------------------------------------------------------------- reading

    static <T> T toObject(Map<String, Object> data, Class<T> type) {
        T target;
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            target = constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Could not deserialize object. Class " + type.getName()
                    + " does not define a no-argument constructor.");
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Could not construct " + type.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not construct " + type.getName(), e);
        }
        for (Map.Entry<String, Object> e : data.entrySet()) {
            setProperty(target, e.getKey(), e.getValue());
        }
        return target;
    }

    /** Sets one property through a public setter or else a public field; properties the class lacks are skipped. */
    private static void setProperty(Object target, String name, Object value) {
        if (name.isEmpty()) {
            return;
        }
        Class<?> type = target.getClass();
        String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        RuntimeException failure = null;
        try {
            for (Method m : type.getMethods()) {
                if (!m.getName().equals(setterName) || m.getParameterTypes().length != 1
                        || Modifier.isStatic(m.getModifiers())) {
                    continue;
                }
                Object converted;
                try {
                    converted = convert(value, m.getGenericParameterTypes()[0], name);
                } catch (RuntimeException e) {
                    failure = e;
                    continue;
                }
                if (converted != null || !m.getParameterTypes()[0].isPrimitive()) {
                    m.invoke(target, converted);
                }
                return;
            }
            Field f = findField(type, name);
            if (f != null && Modifier.isPublic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                Object converted = convert(value, f.getGenericType(), name);
                if (converted != null || !f.getType().isPrimitive()) {
                    f.set(target, converted);
                }
                return;
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Setter for '" + name + "' of " + type.getName() + " failed", e.getCause());
        }
        if (failure != null) {
            throw failure;
        }
    }

    /** A stored value converted to the given (possibly generic) type. */
    @SuppressWarnings("unchecked")
    private static Object convert(Object v, Type type, String name) {
        Class<?> raw;
        Type[] args = null;
        if (type instanceof ParameterizedType) {
            raw = (Class<?>) ((ParameterizedType) type).getRawType();
            args = ((ParameterizedType) type).getActualTypeArguments();
        } else {
            raw = (Class<?>) type;
        }
        if (v == null) {
            return null;
        }
        if (raw == String.class) {
            if (v instanceof String) return v;
        } else if (raw == boolean.class || raw == Boolean.class) {
            if (v instanceof Boolean) return v;
        } else if (raw == int.class || raw == Integer.class) {
            // A Long outside the int range wraps silently here, whereas Firestore throws for a
            // numeric value out of 32-bit integer range.
            if (v instanceof Number) return ((Number) v).intValue();
        } else if (raw == double.class || raw == Double.class) {
            if (v instanceof Number) return ((Number) v).doubleValue();
        } else if (raw == float.class || raw == Float.class) {
            if (v instanceof Number) return ((Number) v).floatValue();
        } else if (raw == Date.class) {
            if (v instanceof Date) return new Date(((Date) v).getTime());
        } else if (raw.isAssignableFrom(ArrayList.class)) {
            if (v instanceof List) {
                List<Object> out = new ArrayList<>();
                for (Object o : (List<?>) v) {
                    out.add(convert(o, args[0], name));
                }
                return out;
            }
        } else if (v instanceof Map) {
            // A property typed as Map also lands here and fails, because Map has no no-argument
            // constructor, whereas Firestore fills Map properties.
            return toObject((Map<String, Object>) v, raw);
        }
        // A stored number for a long or Long property has no case above and ends in this
        // exception, whereas Firestore converts it to long.
        throw new RuntimeException("Could not deserialize field '" + name + "': can't convert a value of type "
                + v.getClass().getName() + " to " + raw.getName());
    }
}
