package com.miritia.mobile.vkmusic;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import vk.VkServer;

/**
 * The start: runs VkmusicActivity under Robolectric against the VK stand-in on the catalogue
 * -Dsongs (default stubs/songs/songs.tsv), signs in as the WebView would, prints each row and
 * writes target/screen.png. The tests start the app the same way, through launch and signIn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VkmusicLauncher {

	static final VkServer SERVER = startServer();

	private static VkServer startServer() {
		try {
			VkServer server = new VkServer(new File(System.getProperty("songs", "stubs/songs/songs.tsv")));
			System.setProperty("vk.api.url", server.url() + "method/");
			return server;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static ActivityController<VkmusicActivity> launch() {
		return Robolectric.buildActivity(VkmusicActivity.class).setup();
	}

	static WebView webView() {
		return (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * The WebView's part: asks the stand-in for the page the dialog's WebView was told to load and
	 * hands the redirect to the dialog's WebViewClient.
	 */
	static void signIn() throws IOException {
		WebView webView = webView();
		URL page = new URL(shadowOf(webView).getLastLoadedUrl());
		HttpURLConnection connection = (HttpURLConnection) new URL(SERVER.url() + page.getPath().substring(1) + "?" + page.getQuery()).openConnection();
		connection.setInstanceFollowRedirects(false);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, connection.getHeaderField("Location"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static TableRow row(VkmusicActivity activity, int index) {
		return (TableRow) ((TableLayout) activity.findViewById(R.id.tableLayout)).getChildAt(2 * index);
	}

	@Test
	public void start() throws IOException {
		VkmusicActivity activity = launch().get();
		signIn();
		for (int i = 0; row(activity, i) != null; i++) {
			System.out.println(((TextView) row(activity, i).getChildAt(0)).getText());
		}
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

}
