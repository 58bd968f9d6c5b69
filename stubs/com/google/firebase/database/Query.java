// Stand-in for Firebase's Query: a location, optionally narrowed by orderByChild(name).equalTo(value), to read or listen to.
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private final String orderBy;
    private final Object equal;

    Query(FirebaseDatabase db, List<String> path, String orderBy, Object equal) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.equal = equal;
    }

    // Children keep key order; only equalTo narrows them.
    public Query orderByChild(String name) {
        return new Query(db, path, name, null);
    }

    public Query equalTo(String value) {
        return new Query(db, path, orderBy, value);
    }

    public Query equalTo(boolean value) {
        return new Query(db, path, orderBy, value);
    }

    public Query equalTo(double value) {
        return new Query(db, path, orderBy, FirebaseDatabase.toTree(value));
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataSnapshot s = snapshot(current());
        FirebaseDatabase.post(() -> listener.onDataChange(s));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.register(new FirebaseDatabase.Registration(this, listener, null));
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.register(new FirebaseDatabase.Registration(this, null, listener));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        // This stub drops the listener from every query it was added to, not only from this one as
        // Firebase does.
        db.unregister(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unregister(listener);
    }

    // The value this query sees now: the node, or only the children whose orderBy child equals the value.
    Object current() {
        Object node = db.get(path);
        if (equal == null) return node;
        if (!(node instanceof Map)) return null;
        TreeMap<String, Object> matching = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            Object child = e.getValue();
            // Only a direct child named orderBy is matched here; Firebase also accepts a deeper
            // path such as "a/b" in orderByChild.
            if (child instanceof Map && equal.equals(((Map<?, ?>) child).get(orderBy))) {
                matching.put((String) e.getKey(), child);
            }
        }
        return matching.isEmpty() ? null : matching;
    }

    DataSnapshot snapshot(Object value) {
        return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), value);
    }
}
