/*
 * Registers user activity with the server once the user exists, when no registration has succeeded
 * in this process yet or the saved last-activity time is empty or more than an hour old.
 * activityRegistered is static, so all handler instances share it and it is false again after the
 * process restarts. registerActivity returns success in every case; a failed call is either queued
 * as a type-3 backlog entry or just logged, depending on the request's isBacklogOnFailure flag.
 */
package com.ralrolor.hotline.service.handler;

import android.content.Context;

import com.demach.konotor.client.KonotorClient;
import com.demach.konotor.common.KonotorUtil;
import com.demach.konotor.db.Backlog;
import com.ralrolor.hotline.service.message.BaseRequest;
import com.ralrolor.hotline.service.message.MessageResult;
import com.ralrolor.hotline.service.message.ResultStatus;
import com.ralrolor.hotline.service.message.UserActivityRequest;
import com.ralrolor.hotline.util.BacklogUtil;
import com.ralrolor.hotline.util.HotlineLog;

public class UserActivityHandler extends BaseHandler {

	private static boolean activityRegistered = false;	
	private boolean needsActivityRegistration() {
		boolean needsActivityRegistration = false;
		if (getPreferences().isUserCreated()) {
		  if (activityRegistered) {
		    String activityTimeMillis = getPreferences().getLastActivityTime();
		    if(activityTimeMillis.isEmpty()){
		    	//uninitialized
		    	needsActivityRegistration = true;
		    }else{
		    	// The saved time is parsed as milliseconds. For example, a stored 1000 and a
		    	// current time of 3601001 give 3600001, which is just over 3600000, so
		    	// registration is due.
		    	long millisSinceLastActivity = System.currentTimeMillis() - Long.parseLong(activityTimeMillis);
			    if (millisSinceLastActivity > 3600000L) {
			      needsActivityRegistration = true;
			    }
		    }		    
		  } else {
		    needsActivityRegistration = true;
		  }
		}
		return needsActivityRegistration;
	}
	
	public ResultStatus registerActivity(UserActivityRequest userActivityRequest){
		Context context = getContext();
		if (needsActivityRegistration()) {
			try {
			  KonotorClient konotorUser = new KonotorClient(context);
			  konotorUser.registerUserActivity();
			  // The time is saved and the flag set only after a successful call, so after a
			  // failure registration is still due on the next call.
			  getPreferences().saveActivityTime();
			  activityRegistered = true;
			} catch (Exception e) {
				if (userActivityRequest.isBacklogOnFailure()) {
				  try {
				    HotlineLog.info("HOTLINE","Backlogging activity reg failure");
				    Backlog activityBacklog = new Backlog(3);
				    BacklogUtil.addBacklog(getContext(), activityBacklog);
				  } catch(Exception backlogError) {
					KonotorUtil.logException(backlogError);
				  }
				} else {
				  KonotorUtil.logException(e);
				}
			}
			HotlineLog.info("HOTLINE", "Registered user activity");
		}
		return new ResultStatus(true);
	}
	
	@Override
	public MessageResult handle(BaseRequest messageRequest) {
		return registerActivity((UserActivityRequest)messageRequest);
	}
}
