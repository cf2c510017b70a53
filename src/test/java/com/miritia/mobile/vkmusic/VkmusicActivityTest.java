package com.miritia.mobile.vkmusic;

import static com.miritia.mobile.vkmusic.VkmusicLauncher.launch;
import static com.miritia.mobile.vkmusic.VkmusicLauncher.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TableLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VkmusicActivityTest {

	@Test
	public void startShowsTheSignInDialogOnTheOAuthPage() {
		VkmusicActivity activity = launch().get();
		assertNotNull(activity.findViewById(R.id.tableLayout));
		assertTrue(ShadowDialog.getLatestDialog() instanceof VkDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(shadowOf(webView()).getLastLoadedUrl().startsWith("https://api.vkontakte.ru/oauth/authorize?client_id="));
	}

	@Test
	public void theDialogEndsTheSignInOnlyAtTheCallback() {
		VkmusicActivity activity = launch().get();
		WebView webView = webView();
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// A page other than the callback returns false so the WebView loads it itself, and the
		// dialog stays open.
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://api.vkontakte.ru/oauth/grant_access"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The callback with an error in its fragment is consumed and closes the dialog without
		// adding rows.
		assertTrue(client.shouldOverrideUrlLoading(webView, VkmusicActivity.CALLBACK_URL + "#error=access_denied&error_reason=user_denied"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, ((TableLayout) activity.findViewById(R.id.tableLayout)).getChildCount());
		// A token that the server turns down gets its error object instead of the song list.
		assertTrue(client.shouldOverrideUrlLoading(webView, VkmusicActivity.CALLBACK_URL + "#access_token=revoked&expires_in=86400"));
		assertEquals(0, ((TableLayout) activity.findViewById(R.id.tableLayout)).getChildCount());
	}

	@Test
	public void keepsTheSignInTokenForItsLifetime() {
		VkmusicActivity activity = launch().get();
		// Robolectric gives each test fresh SharedPreferences, so no token is stored at the start.
		assertFalse(activity.hasAccessToken());
		activity.saveAccessToken("t", "86400", "7");
		assertTrue(activity.hasAccessToken());
		// A second activity reads the same preferences, so the saved token is still seen there.
		assertTrue(launch().get().hasAccessToken());
		activity.saveAccessToken("t", "0", "7");
		// A lifetime of 0 seconds counts as expired at once.
		assertFalse(activity.hasAccessToken());
		activity.saveAccessToken("t", "86400", "7");
		// resetAccessToken leaves the keys present with empty values and a saved time of 0, which
		// hasAccessToken must still treat as no token.
		activity.resetAccessToken();
		assertFalse(activity.hasAccessToken());
		// The fragment is split at each ampersand and each pair kept whole as "key=value", in
		// order.
		assertArrayEquals(new String[] {"access_token=a", "expires_in=1", "user_id=2"},
				activity.getAccessToken(VkmusicActivity.CALLBACK_URL + "#access_token=a&expires_in=1&user_id=2"));
	}

	@Test
	public void premiumMenuOpensTheStorePage() {
		VkmusicActivity activity = launch().get();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Returning true marks the menu item as handled.
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.premium_menu)));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.miritia.mobile.vkmusicplus", intent.getDataString());
	}

	@Test
	public void closingReleasesThePlayer() {
		ActivityController<VkmusicActivity> controller = launch();
		MediaPlayer mediaPlayer = ReflectionHelpers.getField(ReflectionHelpers.getField(controller.get(), "player"), "mediaPlayer");
		// Taking the lifecycle down to destroy must release the MediaPlayer, which Robolectric
		// records as the END state.
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
	}

}
