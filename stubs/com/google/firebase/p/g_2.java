// Stand-in for Firebase's library version value (outside library, not available here).
package com.google.firebase.p;

import java.util.Objects;

public final class g_2 {
    private final String library;
    private final String version;

    private g_2(String library, String version) {
        this.library = library;
        this.version = version;
    }

    public static g_2 a(String library, String version) {
        return new g_2(library, version);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof g_2 && library.equals(((g_2) o).library)
                && Objects.equals(version, ((g_2) o).version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(library, version);
    }
}
