// Stand-in for Firebase's encoder configurator (outside library, not available here).
package com.google.firebase.k.h;

public interface a_2 {
    void a(b config);
}
