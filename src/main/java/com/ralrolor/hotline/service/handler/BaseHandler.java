package com.ralrolor.hotline.service.handler;

import android.content.Context;

import com.ralrolor.hotline.common.HotlinePreferences;
import com.ralrolor.hotline.service.message.BaseRequest;
import com.ralrolor.hotline.service.message.MessageResult;

/**
 * A service handler: the caller gives it its Context, then hands it requests.
 */
public abstract class BaseHandler {
	private Context context;

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public HotlinePreferences getPreferences() {
		// Built from the context given to setContext, so setContext must be called first.
		return HotlinePreferences.getInstance(context);
	}

	public abstract MessageResult handle(BaseRequest messageRequest);
}
