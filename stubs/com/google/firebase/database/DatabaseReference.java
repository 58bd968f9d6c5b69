// Stand-in for Firebase's DatabaseReference: a path in the in-memory tree to write to, read or listen to.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path, null, null);
    }

    public DatabaseReference child(String path) {
        List<String> p = new ArrayList<>(this.path);
        // Keys are not checked here, whereas Firebase throws on '.', '#', '$', '[' or ']'.
        p.addAll(FirebaseDatabase.split(path));
        return new DatabaseReference(db, p);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference push() {
        return child(FirebaseDatabase.pushKey());
    }

    public Task<Void> setValue(Object value) {
        return setValue(value, null);
    }

    public Task<Void> setValue(Object value, CompletionListener listener) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        writes.put(path, FirebaseDatabase.toTree(value));
        return write(writes, listener);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        return updateChildren(update, null);
    }

    // Keys may be paths below this location; all are written together.
    public Task<Void> updateChildren(Map<String, Object> update, CompletionListener listener) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            writes.put(child(e.getKey()).path, FirebaseDatabase.toTree(e.getValue()));
        }
        return write(writes, listener);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    private Task<Void> write(Map<List<String>, Object> writes, CompletionListener listener) {
        db.write(writes);
        if (listener != null) FirebaseDatabase.post(() -> listener.onComplete(null, this));
        // The task is already complete when returned, while Firebase completes it only once the
        // server confirms the write.
        return Tasks.forResult(null);
    }
}
