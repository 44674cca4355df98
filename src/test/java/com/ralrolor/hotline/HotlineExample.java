/*
 * Runs the Hotline handlers end to end against an in-process SupportServer under Robolectric,
 * printing each handler's result next to what the local database and the server kept. The
 * preferences point the handlers at the server's URL as an already created user, then the test
 * sends a message with picture and thumbnail bytes, syncs the read status of the same channel, and
 * updates the user profile, in that order. The read status call comes after the send so that the
 * channel has a stored message whose time can be posted.
 */
package com.ralrolor.hotline;

import android.content.Context;

import com.demach.konotor.model.Conversation;
import com.demach.konotor.model.Message;
import com.demach.konotor.model.User;
import com.demach.konotor.server.SupportServer;
import com.ralrolor.hotline.common.HotlinePreferences;
import com.ralrolor.hotline.db.MessageDb;
import com.ralrolor.hotline.service.handler.BaseHandler;
import com.ralrolor.hotline.service.handler.MessageHandler;
import com.ralrolor.hotline.service.handler.ReadStatusHandler;
import com.ralrolor.hotline.service.handler.UserUpdateHandler;
import com.ralrolor.hotline.service.message.BaseRequest;
import com.ralrolor.hotline.service.message.MessageRequest;
import com.ralrolor.hotline.service.message.ReadStatusRequest;
import com.ralrolor.hotline.service.message.UserUpdateRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

/** The Hotline example: mvn -B test -Dtest=HotlineExample */
@RunWith(RobolectricTestRunner.class)
public class HotlineExample {

	/**
	 * Every handler needs its context set before handle is called; the result comes back as a
	 * plain Object so it can be printed whatever its type.
	 */
	private static Object run(Context context, BaseHandler handler, BaseRequest request) {
		handler.setContext(context);
		return handler.handle(request);
	}

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SupportServer server = SupportServer.start();
		SupportServer.Account account = server.addUser("demo-app", "alice"); // the user the SDK created earlier
		HotlinePreferences preferences = HotlinePreferences.getInstance(context);
		// Pointing the preferences at the server's random port and marking the user created lets
		// the handlers reach the server directly instead of backlogging their calls.
		preferences.setServerUrl(server.getUrl());
		preferences.setAppId("demo-app");
		preferences.setUserAlias("alice");
		preferences.setUserCreated(true);

		Message message = new Message("alice_1", "support", "alice", "My coins did not arrive");
		// The conversation holds one message on channel support, the key read back below; the two
		// streams are the picture and thumbnail, and the null file path means no file is sent.
		MessageRequest send = new MessageRequest(new Conversation(1, "alice", List.of(message)), null,
				new ByteArrayInputStream(new byte[] { 1, 2, 3 }), new ByteArrayInputStream(new byte[] { 1 }));
		System.out.println("send message: " + run(context, new MessageHandler(), send));
		Message stored = new MessageDb(context).getLatestMessage("support");
		System.out.println("  stored: " + stored.getText() + ", uploaded " + stored.isUploaded() + ", created " + stored.getCreatedMillis());
		System.out.println("  server: " + account.messages.get(0).message + ", picture " + account.messages.get(0).picture.length + " bytes");

		System.out.println("sync read status: " + run(context, new ReadStatusHandler(), new ReadStatusRequest("support", 1, 0)));
		System.out.println("  server: read up to " + account.readUpto);

		User user = new User();
		user.setName("Alice");
		user.setEmail("alice@example.com");
		user.setMeta(Map.of("level", "7"));
		System.out.println("update user: " + run(context, new UserUpdateHandler(), new UserUpdateRequest(user)));
		System.out.println("  server: " + account.user);
		server.stop();
	}
}
