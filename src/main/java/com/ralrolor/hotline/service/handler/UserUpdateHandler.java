/*
 * Sends profile changes for the created user to the server. updateUser first stores the request's
 * meta through UserMetaUtil and its fields through saveUserFields in the local UserDb. It then
 * rebuilds the user from every stored row with loadStoredUser, so the server gets the stored
 * profile, not just the request. Before the user exists, or when any step throws, the request is
 * serialized into a type-5 backlog entry and false is returned. True is returned only after
 * KonotorClient.updateUser and the cache refresh have finished.
 */
package com.ralrolor.hotline.service.handler;

import android.database.Cursor;
import android.util.Log;

import com.demach.konotor.client.KonotorClient;
import com.demach.konotor.common.JsonConverter;
import com.demach.konotor.common.KonotorUtil;
import com.demach.konotor.db.Backlog;
import com.demach.konotor.model.User;
import com.demach.konotor.model.UserInfo;
import com.ralrolor.hotline.common.HotlinePreferences;
import com.ralrolor.hotline.db.UserDb;
import com.ralrolor.hotline.service.message.BaseRequest;
import com.ralrolor.hotline.service.message.MessageResult;
import com.ralrolor.hotline.service.message.ResultStatus;
import com.ralrolor.hotline.service.message.UserUpdateRequest;
import com.ralrolor.hotline.util.BacklogUtil;
import com.ralrolor.hotline.util.HotlineLog;
import com.ralrolor.hotline.util.UserCacheUtil;
import com.ralrolor.hotline.util.UserMetaUtil;

import java.util.HashMap;
import java.util.Map;

public class UserUpdateHandler extends BaseHandler {
	public static final String TAG = UserUpdateHandler.class.getName();
	
	/**
	 * Each standard field is saved with the meta flag false. Each entry of getMeta() (empty unless
	 * set) is saved with the flag true.
	 */
	private void saveUserFields(User user){
		UserDb cacheHelper =  new UserDb(getContext());
		cacheHelper.saveEntry("user_name", user.getName(),false);
		cacheHelper.saveEntry("user_email", user.getEmail(),false);
		cacheHelper.saveEntry("user_phone", user.getPhone(),false);
		cacheHelper.saveEntry("user_phoneCountry", user.getPhoneCountry(),false);
		cacheHelper.saveEntry("user_identifier", user.getIdentifier(),false);

		for(Map.Entry<String, String> metaElements : user.getMeta().entrySet()){
			cacheHelper.saveEntry(metaElements.getKey(), metaElements.getValue() ,true);
        }
	}
	/**
	 * Serializes the whole request, user included, under the meta key "update". No alias is
	 * attached, so the entry is not tied to any message or user alias.
	 */
	private void backlogUserUpdate(UserUpdateRequest userUpdateRequest) {
		JsonConverter jsonConverter = new JsonConverter();
		String jsonString = jsonConverter.toJson(userUpdateRequest);
		Map<String, String> meta = new HashMap<String, String>();
		meta.put("update", jsonString);
		Backlog backlog = new Backlog(5).withMeta(meta);
		BacklogUtil.addBacklog(getContext(), backlog);
	}
	
	public MessageResult updateUser(UserUpdateRequest messageRequest){
		try {
			HotlineLog.info(TAG, "Updating user" + messageRequest.getUser());
			HotlinePreferences preferences = HotlinePreferences.getInstance(getContext());
			if(preferences.isUserCreated()){
				String userAlias = preferences.getUserAlias();
				User requestUser = messageRequest.getUser();
				UserMetaUtil.saveUserMeta(preferences, requestUser);
				saveUserFields(requestUser);
				// Reads back every stored row, not only the rows just saved.
				User user = loadStoredUser();

				// loadStoredUser returns null only when the table has no rows.
				if (user == null) { //null is a valid possibility
					HotlineLog.info(TAG,"User is already up to date " + user);
					return new ResultStatus(false);
				}

				HotlineLog.info(TAG, "Update user task has received user " + user);
				// The stored rows hold no alias, so it is taken from preferences before sending.
				user.setAlias(userAlias);
				UserInfo userInfo = new UserInfo();
				userInfo.setUser(user);
				KonotorClient konotorUser = new KonotorClient(getContext());
				konotorUser.updateUser(userInfo);
				UserCacheUtil.refreshCache(getContext());
				HotlineLog.info(TAG, "Done updating user " + user);
				return new ResultStatus(true);
			} else{
				// With no created user, nothing is stored locally; the whole request waits in the
				// backlog and false is returned.
				backlogUserUpdate(messageRequest);
			}
		} catch(Exception e) {
			KonotorUtil.logException(e);
			// getUser() is evaluated here as well, so a null user would throw from inside the catch
			// block.
			HotlineLog.warning(TAG, "Update user failed for meta values "+ messageRequest.getUser().getMeta());
			backlogUserUpdate(messageRequest);
		}
		return new ResultStatus(false);
	}

	@Override
	public MessageResult handle(BaseRequest messageRequest) {
		return updateUser((UserUpdateRequest)messageRequest);
	}

	/**
	 * Builds a User from the UserDb rows. Rows with meta_type 1 go into the meta map, the rest are
	 * matched by key to the five standard fields, and unknown keys are only logged. With no rows
	 * it returns null, not an empty User.
	 */
	User loadStoredUser() {
		User user = new User();
		UserDb cacheHelper =  new UserDb(getContext());
		Cursor cursor = cacheHelper.getEntries();
		if (cursor.getCount() == 0) {
			user = null;
			cursor.close();
		} else {
			Map<String,String> metaMap = new HashMap<String, String>();
			while (cursor.moveToNext()) {
				int keyIndex = cursor.getColumnIndex("meta_key");
				int valueIndex = cursor.getColumnIndex("meta_value");
				int meta_flag_index = cursor.getColumnIndex("meta_type");
				int meta_flag = cursor.getInt(meta_flag_index);

				// type 1 marks extra meta entries, the rest are user fields
				if (meta_flag == 1) {
					metaMap.put(cursor.getString(keyIndex), cursor.getString(valueIndex));
				} else {
					String key = cursor.getString(keyIndex);
					// A switch on a String throws NullPointerException if key is null.
					switch (key) {
					case "user_name":
						user.setName(cursor.getString(valueIndex));
						break;
					case "user_email":
						user.setEmail(cursor.getString(valueIndex));
						break;
					case "user_phone":
						user.setPhone(cursor.getString(valueIndex));
						break;
					case "user_phoneCountry":
						user.setPhoneCountry(cursor.getString(valueIndex));
						break;
					case "user_identifier":
						user.setIdentifier(cursor.getString(valueIndex));
						break;
					default:
						Log.i("HOTLINE", "unknown key from the usermeta table");
						break;
					}
				}
			}
			// The meta map is set even when no meta rows exist, as an empty map.
			user.setMeta(metaMap);

			if (cursor != null) {
				cursor.close();
			}
		}
		return user;
	}
}
