/*
 * Callback pair for authorization: a completed URL or an error message.
 */
package com.miritia.mobile.vkmusic;

public interface VKAuthListener {
	void onComplete(String url);
    void onError(String error);
}
