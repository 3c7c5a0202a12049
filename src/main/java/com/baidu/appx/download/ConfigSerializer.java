/*
 * Maps objects to and from JSON using reflection. serialize walks an object's class chain and
 * writes each non-static @JsonField field, recursing into lists and nested objects. deserialize
 * parses the text into a JSONObject or JSONArray, and convert rebuilds the target type field by
 * field. TypeHelper reduces a Type to its raw class, and generic list fields keep their element
 * type during conversion. Target classes need a no-argument constructor, which may be private.
 */
package com.baidu.appx.download;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps objects to and from JSON by the keys of their {@link JsonField} fields. Lists map to
 * arrays of their element type; numbers convert between int, long, float, double and String.
 */
public final class ConfigSerializer {

    public static <T> T fromJson(String json, Class<T> type) throws Exception {
        return type.cast(deserialize(json, type));
    }

    /**
     * For Object (or no type) the text itself is returned.
     */
    public static Object deserialize(String json, Type type) throws Exception {
        // A Type that is neither a Class nor a ParameterizedType maps to Object, so the raw text
        // is returned.
        Class<?> raw = TypeHelper.getRawType(type);
        if (raw == Object.class || raw == String.class) {
            return json;
        }
        // The full type is passed, not the raw class, so a List<Foo> still converts its elements
        // to Foo.
        if (List.class.isAssignableFrom(raw)) {
            return convert(new JSONArray(json), type);
        }
        return convert(new JSONObject(json), type);
    }

    public static String serialize(Object object) throws Exception {
        return toJson(object).toString();
    }

    private static JSONObject toJson(Object object) throws Exception {
        JSONObject json = new JSONObject();
        // Subclass fields are written first, so a superclass field with the same key overwrites
        // the subclass value, because put replaces the existing mapping.
        for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                JsonField jf = f.getAnnotation(JsonField.class);
                if (jf == null || Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                f.setAccessible(true);
                // JSONObject.put with a null value removes the key, so null fields do not appear
                // in the output.
                json.put(jf.name(), toJsonValue(f.get(object)));
            }
        }
        return json;
    }

    private static Object toJsonValue(Object value) throws Exception {
        // Anything else, maps and arrays included, is written as an object of its @JsonField
        // fields, so a type without such fields becomes {}.
        if (value == null || value instanceof String || value instanceof Number
                || value instanceof Boolean || value instanceof Character) {
            return value;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        return toJson(value);
    }

    private static Object convert(Object value, Type type) throws Exception {
        Class<?> raw = TypeHelper.getRawType(type);
        // JSON null becomes Java null, and the field loop below keeps null out of primitive
        // fields.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (raw == String.class) {
            // Any scalar becomes its text, e.g. 12 becomes "12"; a nested object or array becomes
            // its JSON text.
            return String.valueOf(value);
        }
        if (raw == int.class || raw == Integer.class) {
            // Text is trimmed and parsed, so " 42 " gives 42; a number such as 3.9 is cut to 3 by
            // intValue; text that is not a number throws NumberFormatException.
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
        }
        if (raw == long.class || raw == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
        }
        if (raw == float.class || raw == Float.class) {
            return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString().trim());
        }
        if (raw == double.class || raw == Double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
        }
        if (raw == boolean.class || raw == Boolean.class) {
            // Any text other than "true", in any case, gives false; for example "1" becomes false.
            return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString().trim());
        }
        if (List.class.isAssignableFrom(raw)) {
            // A raw List field has no type argument, so its elements convert as Object and stay as
            // JSON values.
            Type item = type instanceof ParameterizedType
                    ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.get(i), item));
            }
            return list;
        }
        // A class type that receives a value that is not an object gets that value back unchanged.
        if (raw == Object.class || !(value instanceof JSONObject)) {
            return value;
        }
        JSONObject json = (JSONObject) value;
        // Needs a no-argument constructor, and setAccessible lets a private one be used; a class
        // without one throws NoSuchMethodException.
        Constructor<?> ctor = raw.getDeclaredConstructor();
        ctor.setAccessible(true);
        Object object = ctor.newInstance();
        for (Class<?> c = raw; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                JsonField jf = f.getAnnotation(JsonField.class);
                // Keys absent from the JSON are skipped, so those fields keep whatever the
                // constructor set.
                if (jf == null || Modifier.isStatic(f.getModifiers()) || !json.has(jf.name())) {
                    continue;
                }
                Object v = convert(json.get(jf.name()), f.getGenericType());
                // Field.set would throw if given null for a primitive field, so such fields keep
                // their default value instead.
                if (v != null || !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    f.set(object, v);
                }
            }
        }
        return object;
    }

    public static final class TypeHelper {

        /**
         * The first type argument of the class's generic superclass, e.g. AppDetail for a class
         * extending AbstractAction&lt;AppDetail&gt;; null when the superclass has none.
         */
        public static Type getGenericType(Class<?> clazz) {
            Type superType = clazz.getGenericSuperclass();
            if (superType instanceof ParameterizedType) {
                return ((ParameterizedType) superType).getActualTypeArguments()[0];
            }
            return null;
        }

        public static Class<?> getRawType(Type type) {
            if (type instanceof Class) {
                return (Class<?>) type;
            }
            if (type instanceof ParameterizedType) {
                return (Class<?>) ((ParameterizedType) type).getRawType();
            }
            // Wildcards, type variables and generic arrays all fall back to Object, so deserialize
            // returns the raw text and convert returns the value unchanged.
            return Object.class;
        }
    }
}
