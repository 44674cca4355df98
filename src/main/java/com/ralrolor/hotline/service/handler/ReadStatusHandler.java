/*
 * Sends a conversation's read position to the server as JSON, posted to the endpoint URL from
 * HotlineUtil. A non-positive readUpto is replaced by the creation time of the latest stored
 * message in the channel. If that still gives no positive value, the call succeeds without any
 * network request. Any failure, including a non-200 response, serializes the original request into
 * a type-7 backlog entry keyed by channel id and returns false.
 */
package com.ralrolor.hotline.service.handler;

import android.content.Context;

import com.demach.konotor.client.KonotorException;
import com.demach.konotor.client.helper.ApiResponse;
import com.demach.konotor.client.helper.HttpHelper;
import com.demach.konotor.common.JsonConverter;
import com.demach.konotor.common.KonotorUtil;
import com.demach.konotor.db.Backlog;
import com.demach.konotor.model.ConversationReadStatus;
import com.demach.konotor.model.Message;
import com.ralrolor.hotline.db.MessageDb;
import com.ralrolor.hotline.service.message.BaseRequest;
import com.ralrolor.hotline.service.message.MessageResult;
import com.ralrolor.hotline.service.message.ReadStatusRequest;
import com.ralrolor.hotline.service.message.ResultStatus;
import com.ralrolor.hotline.util.BacklogUtil;
import com.ralrolor.hotline.util.HotlineUtil;

import java.util.HashMap;
import java.util.Map;

public class ReadStatusHandler extends BaseHandler {
	
	public MessageResult syncReadStatus(ReadStatusRequest updateReadStatusRequest) {
		Context context = getContext();
		try {
			ConversationReadStatus convReadStatus = new ConversationReadStatus(updateReadStatusRequest.getChannelId(), updateReadStatusRequest.getConversationId(), updateReadStatusRequest.getReadUpto());
			// Zero or negative means no position was given; for example, readUpto 0 with a latest
			// message created at 5000 is sent as 5000.
			if (convReadStatus.getReadUpto() <= 0) {
				MessageDb messageDb = new MessageDb(context);
				Message message = messageDb.getLatestMessage(updateReadStatusRequest.getChannelId()); 
				if (message != null) {
					convReadStatus.setReadUpto(message.getCreatedMillis());
				}
				if (convReadStatus.getReadUpto() <= 0) {
					// Still invalid date. Nothing to do here. Return success
					return new ResultStatus(true);
				}
			}
			String url = HotlineUtil.getEndpointUrl(context);
			JsonConverter jsonConverter = new JsonConverter();
			String jsonMessage = jsonConverter.toJson(convReadStatus);
			ApiResponse response = new HttpHelper().postJson(url, jsonMessage);
			// Only an exact 200 counts as success; for example, 201 or 204 is thrown as a
			// KonotorException and backlogged.
			int statusCode = response.getStatusLine().getStatusCode();
			String reason = HttpHelper.getResponseMessage(response);
			if (statusCode != 200) {
				throw new KonotorException("sc: " + statusCode + " m: " + reason);
			}
			// The cache is cleared only after the server has accepted the status.
			KonotorUtil.clearCache(getContext().getApplicationContext());
		} catch(Exception e) {
			// The backlog stores the original request, not convReadStatus, so a readUpto filled in
			// from the database is not kept.
			JsonConverter jsonConverter = new JsonConverter();
			String jsonMessage = jsonConverter.toJson(updateReadStatusRequest);
			Map<String,String> meta = new HashMap<String, String>();
			meta.put("conv_read_status", jsonMessage);
			Backlog backlog = new Backlog(7, updateReadStatusRequest.getChannelId()).withMeta(meta);
			BacklogUtil.addBacklog(getContext(), backlog);
			KonotorUtil.logException(e);
			return new ResultStatus(false);
		}
		return new ResultStatus(true);
	}
	
	@Override
	public MessageResult handle(BaseRequest messageRequest) {
		return syncReadStatus((ReadStatusRequest)messageRequest);
	}
}
