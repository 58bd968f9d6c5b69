// Stand-in for Firebase's FirebaseDatabase: one in-memory JSON-like tree shared by every reference; listeners are fed on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseDatabase {

    /** Told the full path ("a/b/c") of every location written, right after the write is applied. */
    public interface WriteObserver {
        void onWrite(String path);
    }

    /** Hook for code in stubs/ (the backend stand-in): add an observer to see every write. */
    public static final List<WriteObserver> writeObservers = new CopyOnWriteArrayList<>();

    static final Gson GSON = new Gson();

    // Whole-number keys ("0", "1", "10") first in numeric order, then the rest as strings.
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        boolean ia = isIndex(a), ib = isIndex(b);
        if (ia && ib) return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
        if (ia != ib) return ia ? -1 : 1;
        return a.compareTo(b);
    };

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long pushCount;

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    static {
        backend.Backend.install();
    }

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    // Set by goOffline: nothing is cached here, so listeners hear nothing from then on.
    private boolean offline;

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    /** Test hook: empties the tree and drops every listener, as a fresh install would start. */
    public static void reset() {
        synchronized (instance) {
            instance.root = null;
            for (Registration r : instance.registrations) {
                r.active = false;
            }
            instance.registrations.clear();
            instance.offline = false;
        }
    }

    public synchronized void goOffline() {
        offline = true;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    /** Hook for code in stubs/ (the backend stand-in): the value at a path, read at once. */
    public static DataSnapshot read(String path) {
        List<String> p = split(path);
        return new DataSnapshot(p.isEmpty() ? null : p.get(p.size() - 1), instance.get(p));
    }

    synchronized Object get(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    // Applies all writes (path -> tree value, null removes), then tells listeners and observers.
    synchronized void write(Map<List<String>, Object> writes) {
        for (Map.Entry<List<String>, Object> e : writes.entrySet()) {
            root = with(root, e.getKey(), 0, e.getValue());
        }
        for (Registration r : new ArrayList<>(registrations)) {
            r.update();
        }
        for (List<String> path : writes.keySet()) {
            for (WriteObserver o : writeObservers) {
                o.onWrite(String.join("/", path));
            }
        }
    }

    synchronized void register(Registration r) {
        registrations.add(r);
        r.update();
    }

    synchronized void unregister(Object listener) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.valueListener == listener || r.childListener == listener) {
                r.active = false;
                registrations.remove(r);
            }
        }
    }

    // Nodes are never changed once in the tree: a write copies the maps along its path.
    @SuppressWarnings("unchecked")
    private static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) copy.putAll((Map<String, Object>) node);
        Object child = with(copy.get(path.get(i)), path, i + 1, value);
        if (child == null) copy.remove(path.get(i));
        else copy.put(path.get(i), child);
        return copy.isEmpty() ? null : copy;
    }

    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    static boolean isIndex(String key) {
        return key.matches("0|[1-9][0-9]{0,8}");
    }

    // 8 characters of time then 12 of a running count: unique here and sorted by creation.
    static synchronized String pushKey() {
        return encode(System.currentTimeMillis(), 8) + encode(pushCount++, 12);
    }

    private static String encode(long value, int length) {
        char[] out = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            out[i] = PUSH_CHARS.charAt((int) (value % 64));
            value /= 64;
        }
        return new String(out);
    }

    static void post(Runnable r) {
        synchronized (instance) {
            if (instance.offline) return;
        }
        new Handler(Looper.getMainLooper()).post(r);
    }

    // Any value (primitive, map, list, model object) to tree form via Gson: maps only, lists keyed "0", "1"...
    static Object toTree(Object value) {
        return fromJson(GSON.toJsonTree(value));
    }

    private static Object fromJson(JsonElement e) {
        if (e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isString()) return p.getAsString();
            return number(p.getAsNumber());
        }
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (e.isJsonArray()) {
            JsonArray array = e.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                Object v = fromJson(array.get(i));
                if (v != null) map.put(String.valueOf(i), v);
            }
        } else {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                Object v = fromJson(entry.getValue());
                if (v != null) map.put(entry.getKey(), v);
            }
        }
        return map.isEmpty() ? null : map;
    }

    // Whole numbers are kept as Long, others as Double.
    private static Object number(Number n) {
        if (n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte) return n.longValue();
        double d = Double.parseDouble(n.toString());
        if (d == Math.rint(d) && !Double.isInfinite(d)) return (long) d;
        return d;
    }

    // Tree form to what getValue() hands out: HashMap, or ArrayList where the keys are 0..n.
    @SuppressWarnings("unchecked")
    static Object toPublic(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = (Map<String, Object>) node;
        int max = -1;
        for (String key : map.keySet()) {
            max = isIndex(key) ? Math.max(max, Integer.parseInt(key)) : Integer.MAX_VALUE;
            if (max == Integer.MAX_VALUE) break;
        }
        if (max < 2 * map.size()) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(toPublic(map.get(String.valueOf(i))));
            return list;
        }
        HashMap<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) out.put(e.getKey(), toPublic(e.getValue()));
        return out;
    }

    // One listener on one query; remembers what it last reported and reports the difference.
    static class Registration {
        private static final Object NOTHING_YET = new Object();

        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        Object last;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
            this.last = valueListener != null ? NOTHING_YET : null;
        }

        void update() {
            Object now = query.current();
            if (valueListener != null) {
                if (!Objects.equals(now, last)) {
                    DataSnapshot s = query.snapshot(now);
                    post(() -> { if (active) valueListener.onDataChange(s); });
                }
            } else {
                Map<String, Object> before = children(last), after = children(now);
                for (Map.Entry<String, Object> e : before.entrySet()) {
                    if (!after.containsKey(e.getKey())) {
                        DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
                        post(() -> { if (active) childListener.onChildRemoved(s); });
                    }
                }
                String previous = null;
                for (Map.Entry<String, Object> e : after.entrySet()) {
                    DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
                    String p = previous;
                    if (!before.containsKey(e.getKey())) {
                        post(() -> { if (active) childListener.onChildAdded(s, p); });
                    } else if (!before.get(e.getKey()).equals(e.getValue())) {
                        post(() -> { if (active) childListener.onChildChanged(s, p); });
                    }
                    previous = e.getKey();
                }
            }
            last = now;
        }

        @SuppressWarnings("unchecked")
        private static Map<String, Object> children(Object node) {
            return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
        }
    }
}
