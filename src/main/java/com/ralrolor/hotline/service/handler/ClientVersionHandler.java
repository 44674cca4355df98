/*
 * Asks the server to record the client version, and queues a type-8 backlog entry so the update
 * can be retried when no user exists yet or the call reports failure. handle casts the generic
 * request and passes it to updateClientVersion, which returns success to its caller in every case.
 */
package com.ralrolor.hotline.service.handler;

import android.content.Context;

import com.demach.konotor.client.KonotorClient;
import com.demach.konotor.db.Backlog;
import com.ralrolor.hotline.common.HotlinePreferences;
import com.ralrolor.hotline.service.message.BaseRequest;
import com.ralrolor.hotline.service.message.ClientVersionRequest;
import com.ralrolor.hotline.service.message.MessageResult;
import com.ralrolor.hotline.service.message.ResultStatus;
import com.ralrolor.hotline.util.BacklogUtil;
import com.ralrolor.hotline.util.HotlineLog;

public class ClientVersionHandler extends BaseHandler {
	
	private void queueVersionBacklog() {
		// The entry has no alias or meta, so the type code alone identifies the retry.
		Backlog clientVersionBacklog = new Backlog(8);
		BacklogUtil.addBacklog(getContext(), clientVersionBacklog);	
	}
	
	public ResultStatus updateClientVersion(ClientVersionRequest clientUpdateVersionRequest) {
		Context context = getContext();
		HotlinePreferences preferences = getPreferences();

		if (preferences.isUserCreated()) {
			KonotorClient konotor = new KonotorClient(context);
			boolean status = konotor.updateClientVersion();
			if(!status){
				queueVersionBacklog();
			}
			HotlineLog.info("HOTLINE", "Client version update returned with status "+status);
		} else {
			// retry later through the backlog
			queueVersionBacklog();
			HotlineLog.info("HOTLINE", "The user does not exist yet. Avoiding user version call");
		}
		// Success is returned even when the update failed or was deferred; that outcome shows only
		// in the queued backlog and the log.
		return new ResultStatus(true);
	}
	
	@Override
	public MessageResult handle(BaseRequest messageRequest) {
		// The cast throws ClassCastException if a request of another type is routed here.
		return updateClientVersion((ClientVersionRequest)messageRequest);
	}
}
