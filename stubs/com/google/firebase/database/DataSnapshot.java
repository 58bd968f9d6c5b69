// Stand-in for Firebase's DataSnapshot: a fixed value from the in-memory tree; getValue(Class) builds model objects with Gson.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** String, Boolean, Long, Double, HashMap or ArrayList; null when nothing is there. */
    public Object getValue() {
        return FirebaseDatabase.toPublic(value);
    }

    public <T> T getValue(Class<T> valueType) {
        if (value == null) return null;
        // Gson fills fields directly here, so getters, setters and @PropertyName play no part,
        // unlike Firebase's own mapper.
        return FirebaseDatabase.GSON.fromJson(FirebaseDatabase.GSON.toJson(getValue()), valueType);
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        Object node = value;
        String last = key;
        for (String k : FirebaseDatabase.split(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(k) : null;
            last = k;
        }
        return new DataSnapshot(last, node);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }
}
