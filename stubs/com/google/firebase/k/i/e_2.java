// Stand-in for Firebase's JSON encoder context (outside library, not available here): writes a value
// with android.util.JsonWriter through the encoder registered for its class.
package com.google.firebase.k.i;

import android.util.JsonWriter;

import com.google.firebase.k.f_2;
import com.google.firebase.k.g_2;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

final class e_2 implements g_2 {
    private final JsonWriter w;
    private final Map<Class<?>, com.google.firebase.k.d_2<?>> objects;
    private final Map<Class<?>, f_2<?>> values;
    private final com.google.firebase.k.d_2<Object> fallback;
    private final boolean ignoreNulls;

    e_2(Writer writer, Map<Class<?>, com.google.firebase.k.d_2<?>> objects, Map<Class<?>, f_2<?>> values,
            com.google.firebase.k.d_2<Object> fallback, boolean ignoreNulls) {
        w = new JsonWriter(writer);
        // Lets a lone value such as a string be the whole text.
        w.setLenient(true);
        this.objects = objects;
        this.values = values;
        this.fallback = fallback;
        this.ignoreNulls = ignoreNulls;
    }

    // The encoders here write plain values, so there is no enclosing object to leave out when inline.
    @SuppressWarnings("unchecked")
    void i(Object o, boolean inline) throws IOException {
        if (o == null) {
            if (!ignoreNulls) {
                w.nullValue();
            }
            return;
        }
        f_2<Object> v = (f_2<Object>) values.get(o.getClass());
        if (v != null) {
            v.a(o, this);
            return;
        }
        com.google.firebase.k.d_2<Object> e = (com.google.firebase.k.d_2<Object>) objects.get(o.getClass());
        (e != null ? e : fallback).a(o, this);
    }

    void r() throws IOException {
        w.flush();
    }

    @Override
    public g_2 d(String value) throws IOException {
        w.value(value);
        return this;
    }

    @Override
    public g_2 e(boolean value) throws IOException {
        w.value(value);
        return this;
    }
}
