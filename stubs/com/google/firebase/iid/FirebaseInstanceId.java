/*
 * Stand-in for Firebase's instance ID client, which needs Google Play services on the device and
 * Google's servers for a token; neither can be had here. It hands out one random token per process,
 * kept until deleteInstanceId(). Only the members the app calls.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	private String token;

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	/**
	 * Unlike Firebase, there is no server call: it returns an already completed task holding a
	 * random UUID.
	 */
	public synchronized Task<InstanceIdResult> getInstanceId() {
		if (token == null)
			token = UUID.randomUUID().toString();
		final String current = token;
		return Tasks.forResult(new InstanceIdResult() {
			public String getToken() {
				return current;
			}
		});
	}

	public synchronized void deleteInstanceId() throws IOException {
		token = null;
	}
}
