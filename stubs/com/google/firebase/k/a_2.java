// Stand-in for Firebase's data encoder interface (outside library, not available here).
package com.google.firebase.k;

import java.io.IOException;
import java.io.Writer;

public interface a_2 {
    String a(Object object);

    void b(Object object, Writer writer) throws IOException;
}
