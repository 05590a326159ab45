// Stand-in for Firebase's object encoder interface (outside library, not available here).
package com.google.firebase.k;

import java.io.IOException;

public interface d_2<T> {
    void a(T value, g_2 context) throws IOException;
}
