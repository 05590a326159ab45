/*
 * Checks three parts of the Firebase common runtime under Robolectric: JSON encoding through a
 * registered ObjectEncoder, the heartbeat codes handed out per key, and library-version components
 * turned into the user-agent string. The heartbeat and version tests each build their own
 * ComponentRuntime through container() and then look up the interface they check.
 */
package com.google.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.json.JsonDataEncoderBuilder;
import com.google.firebase.heartbeatinfo.DefaultHeartBeatInfo;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.heartbeatinfo.HeartBeatInfo.HeartBeat;
import com.google.firebase.platforminfo.DefaultUserAgentPublisher;
import com.google.firebase.platforminfo.LibraryVersionComponent;
import com.google.firebase.platforminfo.UserAgentPublisher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FirebasePiecesTest {
    private static class Item {
    }

    /**
     * Builds a runtime from the component under test, the application Context and the default
     * user-agent publisher; Runnable::run is the executor, so any work the runtime hands it runs
     * at once on the calling thread.
     */
    private static ComponentRuntime container(Component<?> component) {
        Context context = RuntimeEnvironment.getApplication();
        return new ComponentRuntime(Runnable::run, Collections.emptyList(), component,
                Component.of(context, Context.class), DefaultUserAgentPublisher.component());
    }

    @Test
    public void encodesDefaultValueTypesAndFailsOnOthers() {
        // The registered encoder writes a string containing a quote, a boolean and a Date 1500 ms
        // after the epoch.
        DataEncoder encoder = new JsonDataEncoderBuilder()
                .registerEncoder(Item.class, (ObjectEncoder<Item>) (item, context) -> context
                        .add("s", (Object) "a\"b").add("b", (Object) true).add("d", new Date(1500)))
                .build();
        // The quote comes out escaped, and the Date is written as UTC ISO-8601 text with its 500
        // milliseconds.
        assertEquals("{\"s\":\"a\\\"b\",\"b\":true,\"d\":\"1970-01-01T00:00:01.500Z\"}", encoder.encode(new Item()));
        // No encoder is registered for Object, so encode throws EncodingException, and the message
        // names the type.
        assertEquals("Couldn't find encoder for type java.lang.Object",
                assertThrows(EncodingException.class, () -> encoder.encode(new Object())).getMessage());
    }

    @Test
    public void heartbeatIsDueOnceADay() {
        // The first call for "x" expects COMBINED and a second call for "x" expects NONE; a new
        // key "y" then gets only SDK.
        HeartBeatInfo info = container(DefaultHeartBeatInfo.component()).get(HeartBeatInfo.class);
        assertEquals(HeartBeat.COMBINED, info.getHeartBeatCode("x"));
        assertEquals(HeartBeat.NONE, info.getHeartBeatCode("x"));
        assertEquals(HeartBeat.SDK, info.getHeartBeatCode("y"));
    }

    @Test
    public void libraryVersionComponentsGiveTheirVersion() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // create yields "lib/1.0"; fromContext computes the version from the Context with the
        // given function, here the package name.
        assertEquals("lib/1.0", container(LibraryVersionComponent.create("lib", "1.0"))
                .get(UserAgentPublisher.class).getUserAgent());
        assertEquals("app/" + pkg, container(LibraryVersionComponent.fromContext("app", Context::getPackageName))
                .get(UserAgentPublisher.class).getUserAgent());
    }
}
