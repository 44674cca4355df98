/*
 * Checks each Hotline service handler against an in-process SupportServer, reading back what the
 * server kept, the local message database, the backlog table, shared preferences and the last
 * broadcast. setUp starts a fresh server for each test and points the preferences at it as
 * app1/u1. A test that wants the handlers to go online also calls createdUser, which marks the
 * user created locally and registers u1 on the server. Calls that cannot reach a known user are
 * expected to land in the backlog, and the backlog helper lists those rows in insertion order so
 * tests can check both their kind and their order.
 */
package com.ralrolor.hotline.service.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.demach.konotor.model.Conversation;
import com.demach.konotor.model.Message;
import com.demach.konotor.model.User;
import com.demach.konotor.server.SupportServer;
import com.demach.konotor.server.SupportServer.Account;
import com.ralrolor.hotline.common.HotlinePreferences;
import com.ralrolor.hotline.db.HotlineDatabase;
import com.ralrolor.hotline.db.MessageDb;
import com.ralrolor.hotline.service.message.BaseRequest;
import com.ralrolor.hotline.service.message.ClientVersionRequest;
import com.ralrolor.hotline.service.message.MessageRequest;
import com.ralrolor.hotline.service.message.ReadStatusRequest;
import com.ralrolor.hotline.service.message.ResultStatus;
import com.ralrolor.hotline.service.message.UserActivityRequest;
import com.ralrolor.hotline.service.message.UserUpdateRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HotlineHandlersTest {
	private static final byte[] PICTURE = { 1, 2, 3, 4 }, THUMB = { 5, 6 };
	private final Application context = RuntimeEnvironment.getApplication();
	private final HotlinePreferences preferences = HotlinePreferences.getInstance(context);
	private SupportServer server;

	@Before
	public void setUp() throws Exception {
		server = SupportServer.start();
		preferences.setServerUrl(server.getUrl());
		preferences.setAppId("app1");
		preferences.setUserAlias("u1");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Both steps are needed for a successful call: with only the local flag set, the handlers
	 * still reach a server that answers 404, as refusedCallsAreBacklogged shows.
	 */
	private Account createdUser() {
		preferences.setUserCreated(true);
		return server.addUser("app1", "u1");
	}

	/**
	 * Handlers here are expected to return a ResultStatus; any other result type makes the cast
	 * throw ClassCastException.
	 */
	private boolean handle(BaseHandler handler, BaseRequest request) {
		handler.setContext(context);
		return ((ResultStatus) handler.handle(request)).isSuccess();
	}

	/**
	 * A null filePath sends no file part. Message m1 on channel ch1 matches the row that
	 * storeMessage writes, so an upload can mark that row.
	 */
	private MessageRequest messageRequest(String filePath) {
		Message message = new Message("m1", "ch1", "u1", "Hello");
		return new MessageRequest(new Conversation(7, "u1", List.of(message)), filePath,
				new ByteArrayInputStream(PICTURE), new ByteArrayInputStream(THUMB));
	}

	private void storeMessage(String alias, String channelId, long createdMillis) {
		Message message = new Message(alias, channelId, "u1", "text");
		message.setCreatedMillis(createdMillis);
		new MessageDb(context).insertMessage(message);
	}

	/** "type key meta" of each backlog entry, oldest first. */
	private List<String> backlog() {
		List<String> entries = new ArrayList<>();
		// A null backlog_key comes back from getString as null and concatenates as the text null,
		// which is why tests match prefixes such as 5 null. The try-with-resources block closes
		// the cursor even when a read throws.
		try (Cursor cursor = HotlineDatabase.open(context).rawQuery("SELECT type, backlog_key, meta FROM backlog ORDER BY _id", null)) {
			while (cursor.moveToNext()) {
				entries.add(cursor.getInt(0) + " " + cursor.getString(1) + " " + cursor.getString(2));
			}
		}
		return entries;
	}

	private Intent lastBroadcast() {
		// Throws IndexOutOfBoundsException when nothing has been broadcast yet, since size minus
		// one is then -1.
		List<Intent> intents = shadowOf(context).getBroadcastIntents();
		return intents.get(intents.size() - 1);
	}

	@Test
	public void messageHandlerUploadsPictureAndMarksStoredMessageUploaded() throws Exception {
		Account account = createdUser();
		// The local row starts with createdMillis 1000; after the upload it must carry the
		// server's createdMillis instead.
		storeMessage("m1", "ch1", 1000);
		File file = File.createTempFile("attachment", ".txt");
		Files.write(file.toPath(), "log".getBytes());

		assertTrue(handle(new MessageHandler(), messageRequest(file.getPath())));

		SupportServer.StoredMessage stored = account.messages.get(0);
		assertEquals("Hello", stored.message.get("text").getAsString());
		assertArrayEquals(PICTURE, stored.picture);
		assertArrayEquals(THUMB, stored.thumb);
		assertArrayEquals("log".getBytes(), stored.file);
		Message local = new MessageDb(context).getLatestMessage("ch1");
		assertTrue(local.isUploaded());
		assertEquals(stored.message.get("createdMillis").getAsLong(), local.getCreatedMillis());
		assertEquals("com.ralrolor.hotline.actions.MessagesUpdatedAction", lastBroadcast().getAction());
		assertTrue(lastBroadcast().getBooleanExtra("success", false));
		assertTrue(backlog().isEmpty());
	}

	@Test
	public void readStatusHandlerPostsNewestStoredMessageTimeAndNothingWithoutMessages() {
		Account account = createdUser();
		// With no stored message on ch1, the call succeeds but posts nothing, so readUpto stays
		// empty.
		assertTrue(handle(new ReadStatusHandler(), new ReadStatusRequest("ch1", 7, 0)));
		assertTrue(account.readUpto.isEmpty());

		// Of 2000 and 1000 on ch1, the newest, 2000, is posted; 3000 is on ch2 and is ignored even
		// though it is newer overall.
		storeMessage("m1", "ch1", 2000);
		storeMessage("m2", "ch1", 1000);
		storeMessage("m3", "ch2", 3000);
		assertTrue(handle(new ReadStatusHandler(), new ReadStatusRequest("ch1", 7, 0)));
		assertEquals(Long.valueOf(2000), account.readUpto.get("ch1"));
		assertTrue(backlog().isEmpty());
	}

	@Test
	public void userActivityHandlerRegistersAtMostHourly() {
		Account account = createdUser();
		// Two calls in a row register one activity, because the second falls within an hour of the
		// first.
		assertTrue(handle(new UserActivityHandler(), new UserActivityRequest(true)));
		assertTrue(handle(new UserActivityHandler(), new UserActivityRequest(true)));
		assertEquals(1, account.activities.size());

		// Backdating last_activity_time by 3,700,000 ms, just over the 3,600,000 ms in an hour,
		// makes the next call register again.
		context.getSharedPreferences("hotline_prefs", 0).edit()
				.putString("last_activity_time", Long.toString(System.currentTimeMillis() - 3700000L)).commit();
		assertTrue(handle(new UserActivityHandler(), new UserActivityRequest(true)));
		assertEquals(2, account.activities.size());
	}

	@Test
	public void userUpdateHandlerStoresFieldsAndMetaAndSendsStoredUser() {
		Account account = createdUser();
		User user = new User();
		user.setName("Ann");
		user.setPhone("555");
		user.setMeta(Map.of("plan", "gold"));
		assertTrue(handle(new UserUpdateHandler(), new UserUpdateRequest(user)));
		User later = new User(); // a new name and e-mail, no meta set
		later.setName("Bea");
		later.setEmail("bea@example.com");
		assertTrue(handle(new UserUpdateHandler(), new UserUpdateRequest(later)));

		// The server's user must merge both updates: name and email from the second, phone and
		// meta from the first. Meta stays a nested object and is not spread into top-level fields.
		assertEquals("u1", account.user.get("alias").getAsString());
		assertEquals("Bea", account.user.get("name").getAsString());
		assertEquals("bea@example.com", account.user.get("email").getAsString());
		assertEquals("555", account.user.get("phone").getAsString());
		assertEquals("gold", account.user.getAsJsonObject("meta").get("plan").getAsString());
		assertFalse(account.user.has("plan"));
		assertTrue(context.getSharedPreferences("hotline_prefs", 0).getString("user_cache", "").contains("Bea"));
		assertTrue(backlog().isEmpty());
	}

	@Test
	public void clientVersionHandlerUpdatesVersion() {
		Account account = createdUser();
		assertTrue(handle(new ClientVersionHandler(), new ClientVersionRequest()));
		assertEquals("1.0", account.clientVersions.get(0).get("sdkVersion").getAsString());
		assertTrue(backlog().isEmpty());
	}

	@Test
	public void withoutUserMessageUpdateAndVersionAreBackloggedUnsent() {
		// The server knows u1, but the user-created preference is never set here, so no handler
		// may reach it. The message and user update handlers report failure, while the version
		// handler still reports success.
		Account account = server.addUser("app1", "u1");
		assertFalse(handle(new MessageHandler(), messageRequest(null)));
		assertFalse(handle(new UserUpdateHandler(), new UserUpdateRequest(new User())));
		assertTrue(handle(new ClientVersionHandler(), new ClientVersionRequest()));

		List<String> backlog = backlog();
		assertEquals(3, backlog.size());
		// Rows follow call order: first a type 2 row keyed by the message alias m1 with the text
		// in its meta, then a type 5 row and a type 8 row, each with no key.
		assertTrue(backlog.get(0).startsWith("2 m1 ") && backlog.get(0).contains("Hello"));
		assertTrue(backlog.get(1).startsWith("5 null "));
		assertTrue(backlog.get(2).startsWith("8 null"));
		assertTrue(account.messages.isEmpty() && account.clientVersions.isEmpty());
		assertNull(account.user);
	}

	@Test
	public void refusedCallsAreBacklogged() {
		// Here the local flag is set but the server has no account, so every call gets 404, except
		// the version call, which gets success false.
		preferences.setUserCreated(true); // the server does not know u1
		// The 5000 passed here must reach the meta of the type 7 backlog row keyed ch1.
		assertFalse(handle(new ReadStatusHandler(), new ReadStatusRequest("ch1", 7, 5000)));
		// The version and activity handlers report success even though the server refused them;
		// only their backlog rows show the refusal.
		assertTrue(handle(new ClientVersionHandler(), new ClientVersionRequest()));
		assertFalse(handle(new MessageHandler(), messageRequest(null)));
		// A failed send still broadcasts, with success false.
		assertFalse(lastBroadcast().getBooleanExtra("success", true));
		assertTrue(handle(new UserActivityHandler(), new UserActivityRequest(true)));
		User user = new User();
		user.setName("Ann");
		user.setMeta(Map.of());
		assertFalse(handle(new UserUpdateHandler(), new UserUpdateRequest(user)));

		List<String> backlog = backlog();
		assertEquals(5, backlog.size());
		assertTrue(backlog.get(0).startsWith("7 ch1 ") && backlog.get(0).contains("5000"));
		assertTrue(backlog.get(1).startsWith("8 null"));
		assertTrue(backlog.get(2).startsWith("2 m1 "));
		assertTrue(backlog.get(3).startsWith("3 null"));
		assertTrue(backlog.get(4).startsWith("5 null ") && backlog.get(4).contains("Ann"));
		// A refused send leaves no local copy of m1 on ch1.
		assertNull(new MessageDb(context).getLatestMessage("ch1"));
	}
}
