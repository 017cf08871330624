// Part of a small in-memory working replacement for the Firebase Realtime Database (a server, not served by any registry): maps objects to and from the stored tree by the client's bean rules.
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CustomClassMapper {

    private CustomClassMapper() {
    }

    // ---- Java object -> stored tree (lists become maps keyed "0", "1", ...; nulls and empty nodes vanish)

    static Object serialize(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) return o;
        if (o instanceof Integer || o instanceof Long) return ((Number) o).longValue();
        if (o instanceof Float || o instanceof Double) {
            double d = ((Number) o).doubleValue();
            // As the server hands numbers back: whole values come back as Long.
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
        }
        if (o instanceof Number) {
            throw new DatabaseException("Numbers of type " + o.getClass().getSimpleName() + " are not supported, please use an int, long, float or double");
        }
        if (o instanceof Character) throw new DatabaseException("Characters are not supported, please use Strings");
        if (o instanceof Enum) return ((Enum<?>) o).name();
        if (o.getClass().isArray()) throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        Map<String, Object> result = new HashMap<>();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!(e.getKey() instanceof String)) throw new DatabaseException("Maps with non-string keys are not supported");
                putIfNotNull(result, (String) e.getKey(), serialize(e.getValue()));
            }
        } else if (o instanceof List) {
            List<?> list = (List<?>) o;
            for (int i = 0; i < list.size(); i++) putIfNotNull(result, String.valueOf(i), serialize(list.get(i)));
        } else if (o instanceof Collection) {
            throw new DatabaseException("Serializing Collections is not supported, please use Lists instead");
        } else {
            try {
                for (Method m : o.getClass().getMethods()) {
                    if (isGetter(m)) {
                        m.setAccessible(true);
                        putIfNotNull(result, propertyName(m.getName()), serialize(m.invoke(o)));
                    }
                }
                for (Field f : o.getClass().getFields()) {
                    if (isPublicField(f)) {
                        f.setAccessible(true);
                        putIfNotNull(result, f.getName(), serialize(f.get(o)));
                    }
                }
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return result.isEmpty() ? null : result;
    }

    private static void putIfNotNull(Map<String, Object> map, String key, Object value) {
        if (value != null) map.put(key, value);
    }

    // ---- stored tree -> plain values (a map with keys 0..n, at least half present, reads as a List)

    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        boolean indexKeys = true;
        for (Object key : map.keySet()) {
            if (!((String) key).matches("0|[1-9][0-9]{0,8}")) {
                indexKeys = false;
                break;
            }
            max = Math.max(max, Integer.parseInt((String) key));
        }
        // Keys 0 and 3 give size 2 and max 3, so they read as [a, null, null, b]; the Firebase
        // server turns index keys into an array only when more than half of the slots 0..max are
        // filled, so it keeps this one as an object.
        if (indexKeys && max < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(toPlain(map.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) result.put((String) e.getKey(), toPlain(e.getValue()));
        return result;
    }

    // ---- plain values -> Java object; a value that does not fit the type throws DatabaseException

    @SuppressWarnings("unchecked")
    static <T> T convertToCustomClass(Object o, Class<T> clazz) {
        return (T) deserialize(o, clazz);
    }

    static Object deserialize(Object o, Type type) {
        if (o == null) return null;
        if (type instanceof ParameterizedType) {
            ParameterizedType p = (ParameterizedType) type;
            Class<?> raw = (Class<?>) p.getRawType();
            if (List.class.isAssignableFrom(raw)) {
                if (!(o instanceof List)) throw new DatabaseException("Expected a List while deserializing, but got a " + o.getClass());
                List<Object> result = new ArrayList<>();
                for (Object e : (List<?>) o) result.add(deserialize(e, p.getActualTypeArguments()[0]));
                return result;
            }
            if (Map.class.isAssignableFrom(raw)) {
                if (!String.class.equals(p.getActualTypeArguments()[0])) {
                    throw new DatabaseException("Only Maps with string keys are supported, but found Map with key type " + p.getActualTypeArguments()[0]);
                }
                Map<String, Object> result = new HashMap<>();
                for (Map.Entry<String, Object> e : expectMap(o).entrySet()) {
                    result.put(e.getKey(), deserialize(e.getValue(), p.getActualTypeArguments()[1]));
                }
                return result;
            }
            if (Collection.class.isAssignableFrom(raw)) throw new DatabaseException("Collections are not supported, please use Lists instead");
            return deserializeBean(o, raw);
        }
        if (!(type instanceof Class)) throw new DatabaseException("Type not supported: " + type);
        Class<?> c = (Class<?>) type;
        if (c == Object.class) return o;
        if (c == String.class) {
            if (o instanceof String) return o;
            throw new DatabaseException("Failed to convert value of type " + o.getClass().getName() + " to String");
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c) || c == Boolean.class || c == Character.class) {
            return deserializePrimitive(o, c);
        }
        if (c.isArray()) throw new DatabaseException("Converting to Arrays is not supported, please use Lists instead");
        if (c.getTypeParameters().length > 0) {
            throw new DatabaseException("Class " + c.getName() + " has generic type parameters, please use GenericTypeIndicator instead");
        }
        if (c.isEnum()) {
            try {
                return Enum.valueOf(c.asSubclass(Enum.class), (String) o);
            } catch (IllegalArgumentException | ClassCastException e) {
                throw new DatabaseException("Could not find enum value of " + c.getName() + " for value \"" + o + "\"");
            }
        }
        return deserializeBean(o, c);
    }

    private static Object deserializePrimitive(Object o, Class<?> c) {
        if (c == Boolean.class || c == boolean.class) {
            if (o instanceof Boolean) return o;
            throw new DatabaseException("Failed to convert value of type " + o.getClass().getName() + " to boolean");
        }
        boolean isInt = c == Integer.class || c == int.class;
        boolean isLong = c == Long.class || c == long.class;
        boolean isDouble = c == Double.class || c == double.class;
        boolean isFloat = c == Float.class || c == float.class;
        if (!(isInt || isLong || isDouble || isFloat)) {
            throw new DatabaseException("Deserializing values to " + c.getSimpleName() + " is not supported");
        }
        if (!(o instanceof Long || o instanceof Double || o instanceof Integer)) {
            throw new DatabaseException("Failed to convert a value of type " + o.getClass().getName() + " to " + c.getSimpleName().toLowerCase());
        }
        Number n = (Number) o;
        double d = n.doubleValue();
        if (isInt) {
            if (d < Integer.MIN_VALUE || d > Integer.MAX_VALUE) {
                throw new DatabaseException("Numeric value out of 32-bit integer range: " + d + ". Did you mean to use a long or double instead of an int?");
            }
            return n.intValue();
        }
        if (isLong) {
            if (d < Long.MIN_VALUE || d > Long.MAX_VALUE) throw new DatabaseException("Numeric value out of 64-bit long range: " + d);
            return n.longValue();
        }
        return isDouble ? (Object) d : (Object) (float) d;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> expectMap(Object o) {
        if (o instanceof Map) return (Map<String, Object>) o;
        throw new DatabaseException("Expected a Map while deserializing, but got a " + o.getClass());
    }

    /** Keys are matched to the properties (public getters and fields), set through a setter or else the field. */
    private static Object deserializeBean(Object o, Class<?> c) {
        if (!(o instanceof Map)) {
            throw new DatabaseException("Can't convert object of type " + o.getClass().getName() + " to type " + c.getName());
        }
        // Names come only from getters and fields: the PropertyName annotation, which renames a
        // property in the Firebase client, is not read here.
        Set<String> properties = new HashSet<>();
        for (Method m : c.getMethods()) if (isGetter(m)) properties.add(propertyName(m.getName()));
        for (Field f : c.getFields()) if (isPublicField(f)) properties.add(f.getName());
        try {
            Constructor<?> constructor;
            try {
                constructor = c.getDeclaredConstructor();
            } catch (NoSuchMethodException e) {
                throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor.");
            }
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<String, Object> e : expectMap(o).entrySet()) {
                String key = e.getKey();
                Method setter = properties.contains(key) ? findSetter(c, key) : null;
                Field field = properties.contains(key) && setter == null ? findField(c, key) : null;
                if (setter != null) {
                    setter.setAccessible(true);
                    setter.invoke(bean, deserialize(e.getValue(), setter.getGenericParameterTypes()[0]));
                } else if (field != null) {
                    field.setAccessible(true);
                    field.set(bean, deserialize(e.getValue(), field.getGenericType()));
                } else if (!c.isAnnotationPresent(IgnoreExtraProperties.class)) {
                    Log.w("ClassMapper", "No setter/field for " + key + " found on class " + c.getName());
                }
            }
            return bean;
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Method findSetter(Class<?> c, String property) {
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().startsWith("set") && !Modifier.isStatic(m.getModifiers()) && !m.isBridge()
                        && m.getReturnType() == void.class && m.getParameterTypes().length == 1
                        && !m.isAnnotationPresent(Exclude.class) && propertyName(m.getName()).equals(property)) {
                    return m;
                }
            }
        }
        return null;
    }

    private static Field findField(Class<?> c, String property) {
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (f.getName().equals(property) && !Modifier.isStatic(f.getModifiers())) return f;
            }
        }
        return null;
    }

    private static boolean isGetter(Method m) {
        return (m.getName().startsWith("get") || m.getName().startsWith("is"))
                && m.getDeclaringClass() != Object.class
                && !Modifier.isStatic(m.getModifiers()) && m.getReturnType() != void.class
                && m.getParameterTypes().length == 0 && !m.isAnnotationPresent(Exclude.class);
    }

    private static boolean isPublicField(Field f) {
        int mod = f.getModifiers();
        return !Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !f.isAnnotationPresent(Exclude.class);
    }

    /** getUserName -> userName, getURL -> url, isUsed -> used (leading capitals lowered, as the client does). */
    private static String propertyName(String methodName) {
        char[] chars = methodName.substring(methodName.startsWith("is") ? 2 : 3).toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }
}
