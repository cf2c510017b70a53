package com.miritia.mobile.vkmusic;

import static com.miritia.mobile.vkmusic.VkmusicLauncher.SERVER;
import static com.miritia.mobile.vkmusic.VkmusicLauncher.launch;
import static com.miritia.mobile.vkmusic.VkmusicLauncher.row;
import static com.miritia.mobile.vkmusic.VkmusicLauncher.signIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.miritia.mobile.vkmusic.data.Song;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SongListTest {

	private VkmusicActivity activity;

	@Before
	public void startWithEveryAudioPlayable() {
		// Every data source reports a 1000 ms duration and no preparation delay, so a song can
		// start on the next idle and completes after 1000 ms of looper time, which the wrap test
		// relies on.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// setup() leaves the sign-in dialog showing and no rows listed; each test that needs rows
		// calls signIn itself.
		activity = launch().get();
	}

	@Test
	public void signInListsTheUsersSongs() throws Exception {
		dataDir().mkdirs();
		// An empty file under the name Song.getFileName gives the second song marks it as already
		// downloaded, so its download button is expected to be hidden below.
		new File(dataDir(), "Sine Wave Trio - Middle Ground.mp3").createNewFile();
		signIn();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Row text is "artist - title (m:ss)" and minutes are not rolled into hours: 3:05 is 185
		// s, while 3725 s shows as 62:05 rather than an hour figure.
		assertEquals("Sine Wave Trio - Low & Slow (3:05)", text(0));
		assertEquals("Sine Wave Trio - Middle Ground (1:02)", text(1));
		assertEquals("Square One - High Notes (62:05)", text(2));
		// With three songs, the fourth row lookup finds no child and gives null.
		assertNull(row(activity, 3));
		TableLayout table = activity.findViewById(R.id.tableLayout);
		// Child 1 of the table is the separator between the first two rows, drawn white.
		assertEquals(Color.WHITE, ((ColorDrawable) table.getChildAt(1).getBackground()).getColor());
		// Child 1 of a row is its download button and child 2 its play button.
		assertEquals(View.VISIBLE, row(activity, 0).getChildAt(1).getVisibility());
		assertEquals(View.INVISIBLE, row(activity, 1).getChildAt(1).getVisibility());
	}

	@Test
	public void aRowsButtonPlaysAndPausesItsSong() throws Exception {
		signIn();
		View first = row(activity, 0).getChildAt(2);
		View second = row(activity, 1).getChildAt(2);
		// Clicking a play button plays that row's song, and only that button gets the pause image.
		click(second);
		assertPlaying(2);
		assertEquals(R.drawable.pause512, drawable(second));
		assertEquals(R.drawable.play128, drawable(first));
		click(first);
		assertPlaying(1);
		assertEquals(R.drawable.play128, drawable(second));
		// A second click on the playing row's button pauses instead of restarting.
		click(first);
		assertFalse(mediaPlayer().isPlaying());
		assertEquals(R.drawable.play128, drawable(first));
	}

	@Test
	public void playerMovesThroughTheListAndWraps() throws Exception {
		signIn();
		// The player comes from the private field named player, so renaming that field breaks
		// these tests.
		Player player = ReflectionHelpers.getField(activity, "player");
		// With nothing played yet, playNext starts the first song.
		player.playNext();
		assertPlaying(1);
		player.playNext();
		assertPlaying(2);
		player.playPrev();
		assertPlaying(1);
		// Going back from the first song wraps to the last, aid 3, and playNext from there wraps
		// to aid 1.
		player.playPrev();
		assertPlaying(3);
		player.playNext();
		assertPlaying(1);
		player.pause();
		assertFalse(mediaPlayer().isPlaying());
		player.resume();
		assertPlaying(1);
		player.playPrev();
		assertPlaying(3);
		// 1500 ms passes the 1000 ms duration set in the provider, so aid 3 completes and the
		// player is expected to move on, wrapping to aid 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertPlaying(1);
	}

	@Test
	public void downloadWritesTheSongThatThenPlaysFromTheFile() throws Exception {
		signIn();
		View download = row(activity, 0).getChildAt(1);
		download.performClick();
		// The download click shows a ProgressDialog, which waitForDownload then watches.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		waitForDownload();
		assertEquals(View.INVISIBLE, download.getVisibility());
		File file = new File(dataDir(), "Sine Wave Trio - Low &amp; Slow.mp3");
		// The catalogue serves the first song from stubs/songs/low.mp3, so the written file must
		// match it byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/songs/low.mp3").toPath()), Files.readAllBytes(file.toPath()));
		View play = row(activity, 0).getChildAt(2);
		click(play);
		// Once downloaded, the song plays from the local file's URI rather than its server URL.
		assertEquals(DataSource.toDataSource(activity, Uri.fromFile(file)), shadowOf(mediaPlayer()).getDataSource());
		// Once the file is gone, the player can't open it: nothing plays and no row shows pause.
		click(row(activity, 1).getChildAt(2));
		file.delete();
		// Robolectric's player does not look at the file system, so the deleted file is made to
		// fail by registering an exception for that data source.
		ShadowMediaPlayer.addException(DataSource.toDataSource(activity, Uri.fromFile(file)), new FileNotFoundException());
		click(play);
		assertFalse(mediaPlayer().isPlaying());
		assertEquals(R.drawable.play128, drawable(play));
		assertEquals(R.drawable.play128, drawable(row(activity, 1).getChildAt(2)));
	}

	@Test
	public void aFailedDownloadWritesNothingAndKeepsItsButton() throws Exception {
		// The artist "../escaped" would place the file in the parent of the data folder; that path
		// must stay empty.
		assertNothingWritten("../escaped", "1", new File(dataDir().getParentFile(), "escaped - x.mp3"));
		assertNothingWritten("Gone", "404", new File(dataDir(), "Gone - x.mp3"));
	}

	private void assertNothingWritten(String artist, String aid, File file) throws Exception {
		// A one-element array goes through Song.convert, the same parsing path as a server
		// response.
		Song song = Song.convert(new JSONArray().put(new JSONObject().put("aid", 9).put("artist", artist)
				.put("title", "x").put("duration", 1).put("url", SERVER.url() + "audio/" + aid + ".mp3"))).get(0);
		// The row is built on its own, outside the activity's table, with a fresh Player; only its
		// download button is used.
		View download = new MusicRow(activity, song, new Player(activity)).getChildAt(1);
		download.performClick();
		waitForDownload();
		assertFalse(file.exists());
		assertFalse(song.isDownloaded());
		assertEquals(View.VISIBLE, download.getVisibility());
	}

	private static File dataDir() {
		// The folder the app writes songs to: VkmusicActivity.DATA_DIR under the public Music
		// directory.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), VkmusicActivity.DATA_DIR);
	}

	private String text(int index) {
		return ((TextView) row(activity, index).getChildAt(0)).getText().toString();
	}

	private MediaPlayer mediaPlayer() {
		// Both private field names, player and mediaPlayer, are part of what these tests depend
		// on.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "player"), "mediaPlayer");
	}

	private void assertPlaying(int aid) {
		// Idling first runs whatever the call or click posted to the main looper before the source
		// and state are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DataSource.toDataSource(SERVER.url() + "audio/" + aid + ".mp3"), shadowOf(mediaPlayer()).getDataSource());
		assertTrue(mediaPlayer().isPlaying());
	}

	private static void click(View button) {
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int drawable(View button) {
		// The resource id the button's background was created from, for comparing with R.drawable
		// ids.
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}

	private static void waitForDownload() throws InterruptedException {
		// Must follow right after the click that showed the ProgressDialog, since it takes the
		// latest dialog.
		Dialog progress = ShadowDialog.getLatestDialog();
		// Polls up to 500 times at 10 ms, about 5 s of real time, idling the main looper each time
		// before the assert below fails.
		for (int i = 0; i < 500 && progress.isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(progress.isShowing());
	}

}
