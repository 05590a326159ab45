// Stand-in for Firebase's heartbeat consumer type (outside library, not available here): the set of
// these is a dependency of the heartbeat component.
package com.google.firebase.m;

public interface e_2 {
}
