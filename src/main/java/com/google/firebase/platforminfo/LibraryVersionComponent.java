package com.google.firebase.platforminfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

/**
 * Creates components that provide a library version.
 */

public class LibraryVersionComponent {

    /** Extracts the library version from context. */
    public interface VersionExtractor<T> {
        String extract(T context);
    }

    /** Creates a component that provides constant library version. */
    public static Component<?> create(String library, String version) {
        // The version is fixed when this component is created.
        return Component.intoSet(LibraryVersion.create(library, version), LibraryVersion.class);
    }

    /** Creates a component that provides library version from Android context. */
    public static Component<?> fromContext(
            String library, VersionExtractor<Context> contextExtractor) {
        // The version is computed inside the factory from the container's Context, not when this
        // method is called.
        return Component.intoSetBuilder(LibraryVersion.class)
                .add(Dependency.required(Context.class))
                .factory(
                        c -> {
                            Context context = c.get(Context.class);
                            return LibraryVersion.create(library, contextExtractor.extract(context));
                        })
                .build();
    }
}
