package com.google.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.google.firebase.components.n;
import com.google.firebase.components.o;
import com.google.firebase.k.a_2;
import com.google.firebase.m.f_2;
import com.google.firebase.p.h;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class FirebasePiecesTest {
    private static o container(n<?> component) {
        Context context = RuntimeEnvironment.getApplication();
        return new o(component, n.a(Context.class).e(c -> context).c());
    }

    @Test
    public void encodesDefaultValueTypesAndFailsOnOthers() {
        a_2 encoder = new com.google.firebase.k.i.d_2().f();
        assertEquals("\"a\\\"b\"", encoder.a("a\"b"));
        assertEquals("true", encoder.a(true));
        assertEquals("\"1970-01-01T00:00:01.500Z\"", encoder.a(new Date(1500)));
        assertEquals("Couldn't find encoder for type java.lang.Object",
                assertThrows(com.google.firebase.k.b.class, () -> encoder.a(new Object())).getMessage());
    }

    @Test
    public void heartbeatIsDueOnceADay() {
        f_2 info = container(com.google.firebase.m.d_2.b()).a(f_2.class);
        assertEquals(f_2.a_2.COMBINED, info.a("x"));
        assertEquals(f_2.a_2.NONE, info.a("x"));
        assertEquals(f_2.a_2.SDK, info.a("y"));
    }

    @Test
    public void libraryVersionComponentsGiveTheirVersion() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        assertEquals(new HashSet<>(Arrays.asList(com.google.firebase.p.g_2.a("lib", "1.0"))),
                container(h.a("lib", "1.0")).b(com.google.firebase.p.g_2.class));
        assertEquals(new HashSet<>(Arrays.asList(com.google.firebase.p.g_2.a("app", pkg))),
                container(h.b("app", Context::getPackageName)).b(com.google.firebase.p.g_2.class));
    }
}
