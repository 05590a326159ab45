// Stand-in for Firebase's component container (outside library, not available here): checks that
// each required dependency is there and makes each component's instance once, on first use.
package com.google.firebase.components;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class o {
    private final List<n<?>> components;
    private final Map<n<?>, Object> made = new HashMap<>();

    public o(n<?>... components) {
        this.components = Arrays.asList(components);
        for (n<?> c : components) {
            for (u d : c.deps) {
                if (!d.set && find(d.type) == null) {
                    throw new IllegalArgumentException(c.type.getName() + " needs " + d.type.getName());
                }
            }
        }
    }

    public <T> T a(Class<T> type) {
        n<?> c = find(type);
        if (c == null) {
            throw new IllegalArgumentException("No component for " + type.getName());
        }
        return type.cast(make(c));
    }

    public <T> Set<T> b(Class<T> type) {
        Set<T> all = new HashSet<>();
        for (n<?> c : components) {
            if (c.set && c.type == type) {
                all.add(type.cast(make(c)));
            }
        }
        return all;
    }

    private n<?> find(Class<?> type) {
        for (n<?> c : components) {
            if (!c.set && c.type == type) {
                return c;
            }
        }
        return null;
    }

    private synchronized Object make(n<?> c) {
        Object v = made.get(c);
        if (v == null) {
            v = c.factory.a(this);
            made.put(c, v);
        }
        return v;
    }
}
