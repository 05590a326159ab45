// Stand-in for Firebase's lazy provider (outside library, not available here): asks its provider
// once, on the first get, and keeps the answer.
package com.google.firebase.components;

import com.google.firebase.n.b;

public final class z<T> implements b<T> {
    private b<T> provider;
    private T value;

    public z(b<T> provider) {
        this.provider = provider;
    }

    @Override
    public synchronized T get() {
        if (provider != null) {
            value = provider.get();
            provider = null;
        }
        return value;
    }
}
