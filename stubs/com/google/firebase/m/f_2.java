// Stand-in for Firebase's heartbeat info interface (outside library, not available here).
package com.google.firebase.m;

public interface f_2 {
    enum a_2 { NONE, SDK, GLOBAL, COMBINED }

    a_2 a(String heartBeatTag);
}
