// Stand-in for Firebase's provider interface (outside library, not available here).
package com.google.firebase.n;

public interface b<T> {
    T get();
}
