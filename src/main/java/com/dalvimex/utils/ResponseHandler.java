/*
 * Base handler for the loopj requests. Subclasses override onSuccess(String) and get null for
 * every failure. Each instance stays referenced from a static set from construction until loopj
 * calls onFinish.
 */
package com.dalvimex.utils;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The handler of every service request. loopj hands a failed request to onFailure; it is passed
 * on as a missing answer, onSuccess(null), which the handlers show as the no-internet warning.
 */
public class ResponseHandler extends AsyncHttpResponseHandler {

	/**
	 * loopj holds a handler only weakly while its answer waits for the main thread, so the garbage
	 * collector could drop the answer. Each handler is held here until it finishes.
	 */
	private static final Set<ResponseHandler> running = Collections
			.synchronizedSet(new HashSet<ResponseHandler>());

	public ResponseHandler() {
		// The set holds a strong reference, which keeps the handler reachable from here until
		// onFinish.
		running.add(this);
	}

	@Override
	public void onFailure(Throwable error, String content) {
		// The cast selects the onSuccess(String) overload, so a subclass overriding that one sees
		// the null.
		onSuccess((String) null);
	}

	@Override
	public void onFinish() {
		running.remove(this);
	}
}
