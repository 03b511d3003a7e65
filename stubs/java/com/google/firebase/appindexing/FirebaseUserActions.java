// Stand-in for Firebase App Indexing, which no registry here serves: the called members only. It
// indexes nothing; the start and end of each action go to the log.
package com.google.firebase.appindexing;

import android.util.Log;

public class FirebaseUserActions {
	private static final FirebaseUserActions instance = new FirebaseUserActions();

	public static FirebaseUserActions getInstance() {
		return instance;
	}

	public void start(Action action) {
		Log.i("FirebaseUserActions", "start " + action.name);
	}

	public void end(Action action) {
		Log.i("FirebaseUserActions", "end " + action.name);
	}
}
