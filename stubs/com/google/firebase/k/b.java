// Stand-in for Firebase's encoding error (outside library, not available here).
package com.google.firebase.k;

public final class b extends RuntimeException {
    public b(String message) {
        super(message);
    }
}
