package com.miritia.mobile.vkmusic;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the access token, its lifetime in seconds, the user id and the time of saving in the
 * app's SharedPreferences.
 */
public class VkSession {

	private static final String PREFS = "vk_session";
	private SharedPreferences prefs;
	
	public VkSession(Context context){
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
	
	public void saveAccessToken(String accessToken, String expires, String uid){
		save(accessToken, expires, uid, System.currentTimeMillis());
	}
	
	/**
	 * Returns {accessToken, expires, uid, saved millis}, or null if nothing was ever saved.
	 */
	public String[] getAccessToken(){
		if(!prefs.contains("saved")){
			return null;
		}
		return new String[]{prefs.getString("access_token", ""), prefs.getString("expires_in", ""),
				prefs.getString("user_id", ""), String.valueOf(prefs.getLong("saved", 0))};
	}
	
	public void resetAccessToken(){
		save("", "", "", 0);
	}
	
	private void save(String accessToken, String expires, String uid, long saved){
		prefs.edit().putString("access_token", accessToken).putString("expires_in", expires)
				.putString("user_id", uid).putLong("saved", saved).commit();
	}
	
}
