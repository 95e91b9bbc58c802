/*
 * Fluent helper that fills a map through chained put calls; toMap returns the same map the builder
 * writes to, not a copy, so later puts still show in it.
 */
package com.pax.poslink.internal;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder<K, V> {
    private final Map<K, V> map;

    public MapBuilder(HashMap<K, V> map) {
        this.map = map;
    }

    public static <K, V> MapBuilder<K, V> create() {
        return new MapBuilder<K, V>(new HashMap<K, V>());
    }

    public MapBuilder<K, V> put(K k, V v) {
        this.map.put(k, v);
        return this;
    }

    public Map<K, V> toMap() {
        return map;
    }
}
