// Part of a small in-memory working replacement for the Firebase Realtime Database (a server, not served by any registry): a copy of one node.
package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class DataSnapshot {

    private final Object value; // plain tree: Map, List, String, Long, Double, Boolean or null

    DataSnapshot(Object value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> valueType) {
        return CustomClassMapper.convertToCustomClass(value, valueType);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> t) {
        Type type = t.getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType
                && ((ParameterizedType) type).getRawType().equals(GenericTypeIndicator.class)) {
            return (T) CustomClassMapper.deserialize(value, ((ParameterizedType) type).getActualTypeArguments()[0]);
        }
        throw new DatabaseException("Not a direct subclass of GenericTypeIndicator: " + type);
    }
}
