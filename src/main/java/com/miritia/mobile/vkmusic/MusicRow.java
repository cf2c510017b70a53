/*
 * Builds one table row per song, with a title, a download button and a play/pause button, and
 * keeps the play button in step with a shared Player. The row registers with the Player as both
 * play and pause listener, so each playback change reaches each row, and each row compares aids to
 * see whether the change concerns its own song. Clicking download opens a progress dialog and
 * starts a background thread that writes the file to external storage. On success the thread marks
 * the song downloaded and hides the button on the UI thread.
 */
package com.miritia.mobile.vkmusic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import com.miritia.mobile.vkmusic.data.Song;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class MusicRow extends TableRow implements PauseListener, PlayListener {
	
	private static final int BUTTON_SIZE = 38;
	private final Button playButton;
	private final Button downloadButton;
	private Song song;
	private Player player;
	private Activity parent;
	/**
	 * Progress dialog of the current download; created on the UI thread, then updated and
	 * dismissed from the download thread.
	 */
	private ProgressDialog dialog;
	
	public MusicRow(Activity context, Song song, Player player) {
		super(context);
		this.player = player;
		// Registered before the views exist; the Player keeps these references and calls back on
		// every play and pause it announces.
		player.addPauseListener(this);
		player.addPlayListener(this);
		this.setWeightSum(1);
		this.song = song;
		TextView titleView = createTitleView(context);
		playButton = createPlayPauseButton(context);
		downloadButton = createDownloadButton(context);
		this.parent = context;
		
		TableRow.LayoutParams lp = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.weight = 0.6f;
		addView(titleView, lp);
		lp = new TableRow.LayoutParams();
		lp.leftMargin = 1;
		lp.rightMargin = 1;
		lp.weight = 0.2f;
		lp.width = BUTTON_SIZE;
		lp.height = BUTTON_SIZE;
		lp.gravity = Gravity.RIGHT;
		addView(downloadButton, lp);
		
		lp = new TableRow.LayoutParams();
		lp.leftMargin = 1;
		lp.rightMargin = 1;
		lp.weight = 0.2f;
		lp.width = BUTTON_SIZE;
		lp.height = BUTTON_SIZE;
		lp.gravity = Gravity.RIGHT;
		addView(playButton, lp);

		// Rows for songs already on disk start with the download button hidden; invisible rather
		// than gone, so the play button keeps its place.
		if(song.isDownloaded()){
			hideDownloadButton();
		}
	}
	
	private void hideDownloadButton(){
		downloadButton.setEnabled(false);
		downloadButton.setVisibility(View.INVISIBLE);
	}
	
	public void play(){
		// Goes through whichever click listener is attached now, so this plays the song, or pauses
		// it if this row's song is the one playing.
		playButton.performClick();
	}
	
	public void preExit(){
		Log.i("!", "pre exit...");
	}

	
	private Button createPlayPauseButton(Context context){
		Button playButton = new Button(context);
		playButton.setBackgroundResource(R.drawable.play128);
		playButton.setOnClickListener(new PlayClickListener());
		playButton.setMaxHeight(BUTTON_SIZE);
		playButton.setMaxWidth(BUTTON_SIZE);
		return playButton;
	}
	
	private Button createDownloadButton(Context context){
		Button downloadButton = new Button(context);
		downloadButton.setBackgroundResource(R.drawable.dwn512);
		
		downloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				downloadSong( song.getAid(), song.getUrl());
			}
		});
		
		return downloadButton;
	}
	
	
	private TextView createTitleView(Context context){
		TextView titleView = new TextView(context);
		// Html.fromHtml decodes HTML entities in the artist and title, e.g. "&amp;" shows as "&".
		titleView.setText(Html.fromHtml(song.getArtist()  + " - " + song.getTitle() + " (" + formatDuration(song.getDuration()) + ")"));
		return titleView;
	}
	
	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The separator is appended
	 * so a sibling with a longer name does not match: for folder /m/.vkmusic, /m/.vkmusic2/a.mp3
	 * fails the prefix /m/.vkmusic/ while /m/.vkmusic/a.mp3 passes.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
	}
	
	/**
	 * Turns seconds into m:ss, padding seconds below 10: 125 gives 2 minutes and 5 seconds, so
	 * "2:05".
	 */
	private String formatDuration(Integer duration) {
		int minutes = (int) Math.floor(duration / 60.0);
		int seconds = duration % 60;
		StringBuilder sb = new StringBuilder();
		sb.append(minutes).append(":").append(seconds < 10 ? "0" + seconds : seconds);
		return sb.toString();
	}
	
	/**
	 * Shows a non-cancellable progress dialog from 0 to 100, then does the network and file work
	 * on a new thread so the UI thread is not blocked; that thread dismisses the dialog.
	 */
	private void downloadSong(Long aid, String url){
		Log.i("!", "Downloading song...");
		dialog = new ProgressDialog(parent);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setTitle("Загрузка композиции");
		dialog.setMessage("Пожалуйста, подождите...");
		dialog.setCancelable(false);
		dialog.setMax(100);
		dialog.show();
        Thread downloadThread = new Thread(new DownloadThread());
        downloadThread.start();
	}
	
	
	
	private class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			player.play(song);
		}
	}
	
	private class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			player.pause();
		}

	}


	/**
	 * Writes to Music/DATA_DIR/<fileName>. Player.setDataSource and alreadyDownloaded build the
	 * same path, so all three must stay in sync.
	 */
	private class DownloadThread implements Runnable{
		public void run() {
			Log.d("!", "Starting download thread...");
			
			 // Creates Music and then Music/DATA_DIR if missing; if mkdir fails, the failure shows
			 // up later as an IOException when the file is created, and is caught below.
			 File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
			 if(!folder.exists() || folder.isFile()){
	        	folder.mkdir();
	        }
	        File dataDir = new File(folder, VkmusicActivity.DATA_DIR);
	        if(!dataDir.exists() || dataDir.isFile()){
	    		dataDir.mkdir();
	    	}
	        Log.i("!", dataDir.getAbsolutePath());
	        File mp3File = new File(dataDir, song.getFileName());
	        FileOutputStream fos = null;
	        boolean complete = false;
	    	try {
	    		
				// Rejects a file name that would resolve outside dataDir, for example one
				// containing "../", before anything is created or written.
				if(!isInsideFolder(dataDir, mp3File)){
					throw new IOException("File name points outside of the data folder: " + song.getFileName());
				}
				mp3File.createNewFile();
				
				fos = new FileOutputStream(mp3File);
				URL u = new URL(song.getUrl());
				URLConnection uc = u.openConnection();
				uc.connect();
				int totalSize = uc.getContentLength();
				InputStream is = uc.getInputStream();
				byte[] buffer = new byte[1024];
				int len = 0;

				int downloaded = 0;
				while ((len = is.read(buffer)) > -1) {
					fos.write(buffer, 0, len);
					downloaded = downloaded + len;
					// Percent of the reported content length, rounded down: 512 of 2048 bytes
					// gives 25.
					int progressSoFar = (int) Math.floor((double)downloaded / totalSize * 100);
					dialog.setProgress(progressSoFar);
					
				}
				is.close();
				fos.close();
				complete = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    	
	    	
	        // Only a complete file counts as downloaded. A file left partial by a failure is removed
	        // (fos is set only inside dataDir), so the song still streams and can be downloaded again.
	        if(complete){
		        song.setDownloaded(true);
		        // Views may only be touched on the UI thread, so hiding the button is posted
		        // there.
		        parent.runOnUiThread(new Runnable() {
					public void run() {
						hideDownloadButton();
					}
				});
	        }else if(fos != null){
	        	mp3File.delete();
	        }

	        dialog.dismiss();
	        
		}
		
	}

	
	

	/**
	 * Called for every row on each play: the row of the playing song switches to the pause icon
	 * and pause action, and all others go back to play.
	 */
	public void onSongPlay(Song s) {
		if(!s.getAid().equals(song.getAid())){
			playButton.setBackgroundResource(R.drawable.play128);
			playButton.setOnClickListener(new PlayClickListener());
		}else{
			playButton.setBackgroundResource(R.drawable.pause512);
			playButton.setOnClickListener(new PauseClickListener());
		}
	}


	/**
	 * Only the row of the paused song reverts; the others already show play.
	 */
	public void onSongPause(Song s) {
		if(s.getAid().equals(song.getAid())){
			playButton.setBackgroundResource(R.drawable.play128);
			playButton.setOnClickListener(new PlayClickListener());
		}
	}

	
	
	
}
