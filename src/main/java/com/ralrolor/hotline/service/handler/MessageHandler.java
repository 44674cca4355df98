/*
 * Uploads one outgoing message through KonotorClient, together with any picture, thumbnail or
 * attached file, and records it in the local message database. sendMessage wraps uploadMessage,
 * which returns 1 on success and -1 otherwise, in a boolean ResultStatus. If the user is not
 * created yet, or the upload throws, the conversation JSON and file path are stored as a type-2
 * backlog entry keyed by the message alias so the upload can be retried later. If picture URLs
 * cannot be opened, the backlog for that alias is deleted instead. Only the first message of the
 * conversation is read or changed.
 */
package com.ralrolor.hotline.service.handler;

import android.content.Context;

import com.demach.konotor.client.KonotorClient;
import com.demach.konotor.client.MessageUploadRequest;
import com.demach.konotor.common.JsonConverter;
import com.demach.konotor.common.KonotorUtil;
import com.demach.konotor.db.Backlog;
import com.demach.konotor.model.Conversation;
import com.demach.konotor.model.Message;
import com.ralrolor.hotline.common.ActionBroadcaster;
import com.ralrolor.hotline.common.HotlinePreferences;
import com.ralrolor.hotline.db.MessageDb;
import com.ralrolor.hotline.service.message.BaseRequest;
import com.ralrolor.hotline.service.message.MessageRequest;
import com.ralrolor.hotline.service.message.MessageResult;
import com.ralrolor.hotline.service.message.ResultStatus;
import com.ralrolor.hotline.util.BacklogUtil;
import com.ralrolor.hotline.util.FileUtil;
import com.ralrolor.hotline.util.HotlineLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class MessageHandler extends BaseHandler {
	
	/**
	 * If the first message still has the alias "temp" and preferences now hold a real user alias,
	 * this rewrites both the conversation host alias and that message's alias to the real one. Any
	 * exception, such as one from an empty message list, is printed and swallowed so the upload
	 * goes on.
	 */
	private void replaceTempAlias(Conversation conversation){
		try {
			HotlinePreferences preferences = getPreferences();
			String messageAlias = conversation.getMessages().get(0).getMessageUserAlias();
			if(messageAlias.equals("temp")){
				String userAlias = preferences.getUserAlias();
				if(userAlias != null && !userAlias.equals("temp")){
					conversation.setConversationHostUserAlias(userAlias);
					conversation.getMessages().get(0).setMessageUserAlias(userAlias);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Serializes the whole conversation to JSON and stores it, with the file path (which may be
	 * null), as meta on a type-2 backlog entry keyed by the first message's alias. Errors are
	 * logged, not thrown, so nothing escapes the catch block of uploadMessage that calls this.
	 */
	private void backlogMessage(MessageRequest messageRequest){
		try {
			String filePath = messageRequest.getFilePath();
			Conversation conversation = messageRequest.getConversation();
			Message textMessage = conversation.getMessages().get(0);
			JsonConverter jsonConverter = new JsonConverter();
			String jsonStringMessageCreate = jsonConverter.toJson(conversation);
			Map<String,String> meta = new HashMap<String, String>();
			meta.put("kon_feedback_message_create_conv", jsonStringMessageCreate);
			meta.put("kon_feedback_message_create_filepath", filePath);
			Backlog backlog = new Backlog(2, textMessage.getAlias()).withMeta(meta);
			BacklogUtil.addBacklog(getContext(), backlog);
		} catch(Exception e) {
			KonotorUtil.logException(e);
		}			
	}

	public MessageResult sendMessage(MessageRequest messageRequest){		
		// Only a return of exactly 1 counts as success; -1 covers the backlogged, dropped and
		// failed cases alike.
		return new ResultStatus(uploadMessage(messageRequest) == 1);
	}

	public int uploadMessage(MessageRequest messageRequest) {
		// Stays -1 until every step up to the success broadcast has finished.
		int ret = -1;
		Context context = getContext();
		Conversation conversation = messageRequest.getConversation();
		HotlinePreferences preferences = HotlinePreferences.getInstance(context);
		// This check runs before any stream is opened, so the early return leaves nothing to
		// close.
		if (!preferences.isUserCreated()) {
		  HotlineLog.warning("HOTLINE",
			    "Cannot proceed because the user was not created. Backlog created for message");
		  backlogMessage(messageRequest);
		  return ret;
		}
		InputStream picStream = null;
		InputStream thumbStream = null;
		BufferedInputStream bufferedInputStream = null;
	    try {
			// Done first so the aliases read below hold the real user alias instead of "temp".
			replaceTempAlias(conversation);

			picStream = messageRequest.getPictureStream();
			thumbStream = messageRequest.getThumbStream();
			Message message = conversation.getMessages().get(0);
			message.setRead(false);
			String sourcePath = messageRequest.getFilePath();
			if(sourcePath != null){	
				// The file is opened before the picture checks run; every way out closes it.
				bufferedInputStream = new BufferedInputStream(new FileInputStream(new File(sourcePath)));
			}
			
			// Remote pictures are fetched only when no picture stream was supplied, and a
			// thumbnail is then required too. If either stream is still null, the message is
			// dropped by deleting its backlog rather than retried. The return inside the try still
			// runs the finally block.
			if (picStream == null && message.getPicUrl() != null) {
				picStream = FileUtil.openUrlStream(message.getPicUrl());
			    if (thumbStream == null && message.getPicThumbUrl() != null) {
			      thumbStream = FileUtil.openUrlStream(message.getPicThumbUrl());
			    }
			    if (picStream == null || thumbStream == null) {
			      HotlineLog.info("HOTLINE", "Files missing. Deleting backlog");
			      BacklogUtil.deleteBacklog(context, message.getAlias());
			      return ret;
			    }
			}			  
			String uploadUserId = message.getMessageUserAlias();
			String currentUserId = preferences.getUserAlias();
			String conversationId = Long.toString(conversation.getConversationId()); 
			String appId = preferences.getAppId();
			HotlineLog.info("HOTLINE", "Going to upload message for " + appId);
			String hostUserAlias = conversation.getConversationHostUserAlias();
			boolean userInfoReset = false;
			if ((hostUserAlias == null) || (uploadUserId == null)) {
			   // missing alias info: fall back to the current user
			   HotlineLog.info("HOTLINE", "Setting user ID info on messages again");
			   conversation.setConversationHostUserAlias(currentUserId);
			   message.setMessageUserAlias(currentUserId);
			   // The new alias has the form currentUserId_millis, e.g. "u1_1234". Because
			   // userInfoReset is set, the message is not inserted locally further down.
			   message.setAlias(currentUserId + "_" + System.currentTimeMillis());
			   userInfoReset = true;
			   hostUserAlias = currentUserId;
			}  
			if (conversationId == null) {
			   conversationId = appId +"_" + hostUserAlias + "_" + System.currentTimeMillis();
			}
			String messageAlias = message.getAlias();
			MessageDb messageDb = new MessageDb(context);
			MessageUploadRequest uploadMessageRequest = new MessageUploadRequest()
		    .setMessage(message).setPictureStream(picStream).setThumbStream(thumbStream).setFileStream(bufferedInputStream);
			// A failed upload throws into the catch block, which broadcasts the failure and
			// backlogs the request. markUploaded and updateCreatedMillis run only after the server
			// has returned the created message, whose createdMillis is stored.
			Message messageCreated = new KonotorClient(getContext()).uploadMessage(uploadMessageRequest);
			messageDb.markUploaded(messageAlias);
			messageDb.updateCreatedMillis(messageAlias, messageCreated.getCreatedMillis());
			HotlineLog.info("HOTLINE", "Message created " + messageCreated.getAlias());
			HotlineLog.info("HOTLINE", "Server returned response " + conversationId+" "+messageAlias);		
			// A message already in the DB is left as it is; otherwise it is inserted only when its
			// aliases were not rewritten above.
			if(messageDb.messageExists(messageAlias)){
				HotlineLog.info("HOTLINE", "Message already exists");
			}
			else if (!userInfoReset) {
				messageDb.insertMessage(message);
			}

			  // broadcast to update the conversation list
			ActionBroadcaster.broadcast(context, "com.ralrolor.hotline.actions.MessagesUpdatedAction");
			HotlineLog.info("HOTLINE", "Saved conversation to DB " + conversationId);
			HotlineLog.info("HOTLINE", "Done uploading message");
			ret = 1;
		} catch(Exception e){
			// broadcast to update the conversation list
			ActionBroadcaster.broadcastFailure(context, "com.ralrolor.hotline.actions.MessagesUpdatedAction");
			KonotorUtil.logException(e);
			backlogMessage(messageRequest);
			HotlineLog.info("HOTLINE", "Toasting - no network");
		} finally {
			// Closes the picture, thumbnail and file streams on every path out of the try,
			// including the early return for missing files.
			FileUtil.closeStreams(picStream, thumbStream, bufferedInputStream);
		}
	
		return ret;
	}
	
	@Override
	public MessageResult handle(BaseRequest messageRequest) {
		return sendMessage((MessageRequest) messageRequest);
	}
}
