/*
 * Stand-in for Firebase's instance ID result (see FirebaseInstanceId here): the token alone.
 */
package com.google.firebase.iid;

/**
 * Unlike Firebase's interface, it lacks getId().
 */
public interface InstanceIdResult {
	String getToken();
}
