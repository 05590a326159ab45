// Stand-in for Firebase's heartbeat consumer type: firebase-common 19.3.0, the served version whose
// HeartBeatInfo and HeartBeatInfoStorage DefaultHeartBeatInfo fits, has none. The set of these is a
// dependency of the heartbeat component.
package com.google.firebase.heartbeatinfo;

public interface HeartBeatConsumer {
}
