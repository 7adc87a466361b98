/*
 * Stand-in for the maker's crypto library: named schedulers, one made on first use of each name.
 */
package md.cts.cryptography.schedulers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SchedulerManager {

    private static final Map<String, Scheduler> schedulers = new ConcurrentHashMap<>();

    public static Scheduler get(String name) {
        return schedulers.computeIfAbsent(name, key -> new Scheduler());
    }

    public static Scheduler getDefault() {
        return get("default");
    }
}
