/*
 * Resets this install's push identity on a one-off thread that nothing waits for, so the caller
 * returns before the token is gone.
 */
package com.lorriza.leadersenggj;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

public class FCMMessagingService {
	/**
	 * Drops this install's push token, so the next login registers a new one. The call blocks, so
	 * it runs off the UI thread.
	 */
	public static void Unregister() {
		new Thread(new Runnable() {
			public void run() {
				try {
					// A failed delete is swallowed, which leaves the old token in place.
					FirebaseInstanceId.getInstance().deleteInstanceId();
				} catch (IOException e) {
				}
			}
		}).start();
	}
}
