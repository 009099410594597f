// Stand-in for the AIR runtime's Java API (the host that loads the extension); not the runtime itself.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;
import java.util.function.BiConsumer;

public abstract class FREContext {

	private Activity activity;
	private BiConsumer<String, String> statusEventListener;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity() {
		return activity;
	}

	/** Hands the event to the host's listener, which plays ActionScript's StatusEvent handler. */
	public void dispatchStatusEventAsync(String code, String level) {
		// Runs the listener at once on the caller's thread, whereas AIR queues the event for
		// ActionScript.
		if (statusEventListener != null) {
			statusEventListener.accept(code, level);
		}
	}

	/** Host side: the app's Activity that the runtime gives the context. */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/** Host side: receives each status event as (code, level). */
	public void setStatusEventListener(BiConsumer<String, String> statusEventListener) {
		this.statusEventListener = statusEventListener;
	}
}
