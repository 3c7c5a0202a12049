/*
 * Base for actions driven by a JSON request: run decodes the request's payload string into the
 * subclass's type argument T, then passes the request, the callback and the decoded payload to the
 * subclass's execute.
 */
package com.baidu.appx.download;

import android.content.Context;
import android.text.TextUtils;

public abstract class AbstractAction<T> {

	protected abstract void execute(Context context, ActionRequest action,
			ResultCallback resultCallback, T payload);
	
	/**
	 * A null request is dropped without calling execute or the callback.
	 */
	public final void run(Context context, ActionRequest action, ResultCallback resultCallback) {
		if (action != null) {
			T payload = parsePayload(action);
			execute(context, action, resultCallback, payload);
		}
	}

	/**
	 * Returns null for an empty payload or when decoding throws, so execute runs with a null
	 * payload in both cases.
	 */
	private T parsePayload(ActionRequest action) {
		T payload = null;
		if (!TextUtils.isEmpty(action.payload)) {
			try {
				payload = ConfigSerializer
						.fromJson(action.payload,
								(Class<T>) ConfigSerializer.TypeHelper.getGenericType(getClass()));
			} catch (Exception e) {
				// ignore
			}
		}

		return payload;
	}

	public interface ResultCallback {
		public void onResult(ActionRequest action, String result);
	}
}
