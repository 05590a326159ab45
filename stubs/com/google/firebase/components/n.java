// Stand-in for Firebase's component (outside library, not available here): the type it provides, the
// dependencies it needs and the factory that makes it from a container.
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.List;

public final class n<T> {
    final Class<T> type;
    final List<u> deps;
    final b_2<T> factory;
    // True: one of the set of its type (container's b); false: the one of its type (container's a).
    final boolean set;

    private n(Class<T> type, List<u> deps, b_2<T> factory, boolean set) {
        this.type = type;
        this.deps = deps;
        this.factory = factory;
        this.set = set;
    }

    public interface b_2<T> {
        T a(o container);
    }

    public static <T> a_2<T> a(Class<T> type) {
        return new a_2<>(type, false);
    }

    public static <T> a_2<T> h(Class<T> type) {
        return new a_2<>(type, true);
    }

    public static <T> n<T> g(T value, Class<T> type) {
        return h(type).e(c -> value).c();
    }

    public static final class a_2<T> {
        private final Class<T> type;
        private final boolean set;
        private final List<u> deps = new ArrayList<>();
        private b_2<T> factory;

        a_2(Class<T> type, boolean set) {
            this.type = type;
            this.set = set;
        }

        public a_2<T> b(u dependency) {
            deps.add(dependency);
            return this;
        }

        public a_2<T> e(b_2<T> factory) {
            this.factory = factory;
            return this;
        }

        public n<T> c() {
            return new n<>(type, deps, factory, set);
        }
    }
}
