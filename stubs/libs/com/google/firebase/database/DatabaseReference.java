// Stand-in for Firebase Realtime Database (com.google.firebase.database): DatabaseReference, a
// location ("/"-separated path) in the in-memory tree (LocalTree). Writes apply at once; the
// returned Tasks are already successful.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(Collections.unmodifiableList(path));
    }

    static List<String> parse(List<String> base, String pathString, String method) {
        if (pathString == null) {
            throw new NullPointerException("Can't pass null for argument 'pathString' in " + method + "()");
        }
        List<String> path = new ArrayList<>(base);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            try {
                ValueMapper.validateKey(segment);
            } catch (DatabaseException e) {
                throw new DatabaseException("Invalid Firebase Database path: " + pathString
                        + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            }
            path.add(segment);
        }
        return path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(parse(path, pathString, "child"));
    }

    /** The last path segment; null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** A new child location with a unique key; keys made later sort after earlier ones. */
    public DatabaseReference push() {
        return child(PushKeys.next());
    }

    /** Replaces the value here (null removes it). */
    public Task<Void> setValue(Object value) {
        Map<List<String>, Object> write = new LinkedHashMap<>();
        write.put(path, ValueMapper.toTree(value));
        LocalTree.INSTANCE.write(write);
        return Tasks.forResult(null);
    }

    /** Sets several children (keys may be "/"-separated paths) in one change. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        if (update == null) {
            throw new NullPointerException("Can't pass null for argument 'update' in updateChildren()");
        }
        Map<List<String>, Object> write = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            // Overlap between keys, where one path lies under another, is not checked here. The
            // library rejects such an update with a DatabaseException. Here the entries are
            // written one by one in the map's iteration order, so the result depends on that
            // order.
            write.put(parse(path, e.getKey(), "updateChildren"), ValueMapper.toTree(e.getValue()));
        }
        LocalTree.INSTANCE.write(write);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** The location as a URL of the in-memory database (there is no server). */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("memory://local-database");
        for (String segment : path) {
            try {
                sb.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DatabaseReference && ((DatabaseReference) other).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    /** Unique keys: 8 characters of the time in milliseconds, then 12 random ones (incremented within one millisecond). */
    private static final class PushKeys {
        private static final String CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
        private static final SecureRandom RANDOM = new SecureRandom();
        private static long lastTime;
        private static final int[] lastRandom = new int[12];

        static synchronized String next() {
            long now = System.currentTimeMillis();
            boolean sameTime = now <= lastTime;
            if (sameTime) {
                now = lastTime;
                int i = 11;
                while (i >= 0 && lastRandom[i] == 63) {
                    lastRandom[i] = 0;
                    i--;
                }
                if (i >= 0) {
                    lastRandom[i]++;
                } else {
                    now++;
                }
            } else {
                for (int i = 0; i < 12; i++) {
                    lastRandom[i] = RANDOM.nextInt(64);
                }
            }
            lastTime = now;
            char[] key = new char[20];
            long t = now;
            for (int i = 7; i >= 0; i--) {
                key[i] = CHARS.charAt((int) (t % 64));
                t /= 64;
            }
            for (int i = 0; i < 12; i++) {
                key[8 + i] = CHARS.charAt(lastRandom[i]);
            }
            return new String(key);
        }
    }
}
