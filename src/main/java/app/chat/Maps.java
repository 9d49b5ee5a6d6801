package app.chat;

import java.util.HashMap;

public final class Maps {
    static {
        // Building the map joiner (MapJoiner) only runs as a side effect of class loading, and
        // the instance is not kept.
        new MapJoiner(Separators.commaJoiner, "=", (byte) 0);
    }

    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<K, V>();
    }
}
