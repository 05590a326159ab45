// Stand-in for Firebase's encoder config (outside library, not available here): registers an encoder.
package com.google.firebase.k.h;

import com.google.firebase.k.d_2;

public interface b {
    b a(Class<?> type, d_2<?> encoder);
}
