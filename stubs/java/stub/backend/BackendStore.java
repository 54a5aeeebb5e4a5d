/*
 * Stand-in for the SDK's backend, for runs and tests on this machine: the values it was sent and
 * kept, in memory, per collection (e.g. the entries of one form). Kept for the life of the process.
 */
package stub.backend;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BackendStore {

    private static final Map<String, List<JSONObject>> COLLECTIONS = new HashMap<>();

    private BackendStore() {
    }

    /** Keeps a record and returns its number in the collection, from 1. */
    public static synchronized int add(String collection, JSONObject record) {
        List<JSONObject> records = COLLECTIONS.computeIfAbsent(collection, key -> new ArrayList<>());
        records.add(record);
        return records.size();
    }

    /** The records of a collection, oldest first. */
    public static synchronized List<JSONObject> records(String collection) {
        List<JSONObject> records = COLLECTIONS.get(collection);
        return records == null ? new ArrayList<>() : new ArrayList<>(records);
    }
}
