package app.chat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of a PatternCache.LruCache, kept in the order of their last use; past the cache's
 * size limit, read when the map is made, the least recently used one is dropped.
 */
final class MapCache {
    private final Map<Object, Object> map;

    MapCache(PatternCache.LruCache<?, ?> cache) {
        final int maxSize = PatternCache.LruCache.getMaxSize(cache);
        // The third argument true orders entries by access, so each get or put moves the entry to
        // the end and the eldest entry is the least recently used.
        map = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
                // This is checked after each put. With maxSize 3, adding a fourth distinct key
                // drops the least recently used key.
                return size() > maxSize;
            }
        };
    }

    @SuppressWarnings("unchecked")
    <V> V get(Object key) {
        return (V) map.get(key);
    }

    void put(Object key, Object value) {
        map.put(key, value);
    }
}
