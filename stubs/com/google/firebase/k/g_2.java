// Stand-in for Firebase's value encoder context (outside library, not available here).
package com.google.firebase.k;

import java.io.IOException;

public interface g_2 {
    g_2 d(String value) throws IOException;

    g_2 e(boolean value) throws IOException;
}
