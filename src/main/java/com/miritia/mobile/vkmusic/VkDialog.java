package com.miritia.mobile.vkmusic;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the VK sign-in page in a WebView. When VK redirects to VkmusicActivity.CALLBACK_URL the
 * listener gets the URL, or the error it carries, and the dialog closes.
 */
public class VkDialog extends Dialog {

	public VkDialog(Context context, String url, final VKAuthListener listener) {
		super(context);
		WebView webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(!url.startsWith(VkmusicActivity.CALLBACK_URL)){
					return false;
				}
				// VK puts the token or the error in the fragment: "...#error=access_denied&...".
				String error = Uri.parse(url.replace('#', '?')).getQueryParameter("error");
				if(error != null){
					listener.onError(error);
				}else{
					listener.onComplete(url);
				}
				dismiss();
				return true;
			}
		});
		webView.loadUrl(url);
		setContentView(webView);
	}

}
