package com.google.firebase.p;

import android.content.Context;

import com.google.firebase.components.n;
import com.google.firebase.components.u;

/**
 * Creates components that provide a library version.
 */

public class h {

    /** Extracts the library version from context. */
    public interface a_2<T> {
        String a(T context);
    }

    /** Creates a component that provides constant library version. */
    public static n<?> a(String library, String version) {
        // The version is fixed when this component is created.
        return n.g(g_2.a(library, version), g_2.class);
    }

    /** Creates a component that provides library version from Android context. */
    public static n<?> b(
            String library, a_2<Context> contextExtractor) {
        // The version is computed inside the factory from the container's Context, not when this
        // method is called.
        return n.h(g_2.class)
                .b(u.i(Context.class))
                .e(
                        c -> {
                            Context context = c.a(Context.class);
                            return g_2.a(library, contextExtractor.a(context));
                        })
                .c();
    }
}
