// Stand-in for Firebase's component dependency (outside library, not available here): the one
// instance of a type (i, required) or the set of its instances (j, may be empty).
package com.google.firebase.components;

public final class u {
    final Class<?> type;
    final boolean set;

    private u(Class<?> type, boolean set) {
        this.type = type;
        this.set = set;
    }

    public static u i(Class<?> type) {
        return new u(type, false);
    }

    public static u j(Class<?> type) {
        return new u(type, true);
    }
}
