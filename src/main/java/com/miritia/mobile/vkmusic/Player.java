/*
 * Wraps one MediaPlayer around an ordered playlist of Songs and tells registered listeners when a
 * song starts or pauses. Rows call play and pause. play only accepts songs added earlier with
 * addSong, and it chooses between restarting, resuming and preparing a new source. Downloaded
 * songs play from their local file and the rest stream from their URL. When a track completes, the
 * next one in the list starts, wrapping to the first.
 */
package com.miritia.mobile.vkmusic;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.miritia.mobile.vkmusic.data.Song;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Player {

	
	private Song current;
	private List<PlayListener> playListeners = new ArrayList<PlayListener>();
	private List<PauseListener> pauseListeners = new ArrayList<PauseListener>();
	private MediaPlayer mediaPlayer = new MediaPlayer();
	private List<Song> songs;
	private Context context;
	
	
	public Player(final Context context){
		// On completion the next song plays, wrapping to the first: with three songs, index 2
		// fails 2 < 2 and plays index 0.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				int num = songs.indexOf(current);
				if(num < songs.size() - 1){
					play(songs.get(num+1));
				}else{
					play(songs.get(0));
				}
			}
		});
		this.songs = new ArrayList<Song>();
		this.context = context;
	}
	
	public void addPlayListener(PlayListener pl){
		playListeners.add(pl);
	}
	
	public void addPauseListener(PauseListener pl){
		pauseListeners.add(pl);
	}
	
	public boolean isPlaying(){
		return mediaPlayer.isPlaying();
	}
	
	public void resume(){
		if(current != null){
			play(current);
		}
	}
	
	/**
	 * Three cases: while something plays, the player is reset and the given song prepared, even if
	 * it is the same one; when not playing and the song has the current aid, playback resumes
	 * where it stopped; otherwise the player is reset and prepared from scratch, starting once
	 * prepared.
	 */
	public void play(Song song){
		if(!songs.contains(song)){
			Log.i("!", "No such song...");
		}else{
			boolean sourceSet = false;
			if(isPlaying()){
				mediaPlayer.reset();
				try {
					setDataSource(song);
					mediaPlayer.prepareAsync();
					sourceSet = true;
				} catch (IllegalArgumentException e) {
					Log.e("!", "Error", e);
				} catch (IllegalStateException e) {
					Log.e("!", "Error", e);
				} catch (IOException e) {
					Log.e("!", "Error", e);
				}
			}else if(current != null && current.getAid().equals(song.getAid())){
				mediaPlayer.start();
				sourceSet = true;
			}else{
				mediaPlayer.reset();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				
				try {
					setDataSource(song);
					mediaPlayer.prepareAsync();
					sourceSet = true;
				} catch (IllegalArgumentException e) {
					Log.e("!", "Error", e);
				} catch (IllegalStateException e) {
					Log.e("!", "Error", e);
				} catch (IOException e) {
					Log.e("!", "Error", e);
				}
				// prepareAsync returns at once; playback starts here when preparation finishes.
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
						mediaPlayer.start();
					}
				});
			}
			// Set and announced only when the data source was set. Otherwise the player is left
			// reset with nothing current, so the next play prepares again, and every row shows play.
			if(sourceSet){
				current = song;
				notifyAboutPlay();
			}else if(current != null){
				// Listeners are told before current is cleared, so they still receive the old
				// song.
				notifyAboutPause();
				current = null;
			}
		}
	}

	/**
	 * With nothing current, starts at the first song. An empty list makes songs.get(0) throw
	 * IndexOutOfBoundsException.
	 */
	public void playNext(){
		Song songToPlay = null;
		if(current == null){
			songToPlay = songs.get(0);
		}else{
			int num = songs.indexOf(current);
			if(num < songs.size() - 1){
				songToPlay = songs.get(num+1);
			}else{
				songToPlay = songs.get(0);
			}
		}
		play(songToPlay);
	}

	/**
	 * Steps backwards, wrapping from the first song to the last; with nothing current it also
	 * starts at the first.
	 */
	public void playPrev(){
		Song songToPlay = null;
		if(current == null){
			songToPlay = songs.get(0);
		}else{
			int num = songs.indexOf(current);
			if(num > 0){
				songToPlay = songs.get(num-1);
			}else{
				songToPlay = songs.get(songs.size()-1);
			}
		}
		play(songToPlay);
	}
	
	private void notifyAboutPlay() {
		for(PlayListener pl : playListeners){
			pl.onSongPlay(current);
		}
	}

	public void addSong(Song s){
		songs.add(s);
	}

	public void pause() {
		mediaPlayer.pause();
		notifyAboutPause();
	}
	
	private void notifyAboutPause() {
		for(PauseListener pl : pauseListeners){
			pl.onSongPause(current);
		}
	}

	/**
	 * Must be the last call: mediaPlayer is nulled, so any later play, pause or isPlaying throws
	 * NullPointerException.
	 */
	public void destroy() {
		mediaPlayer.stop();
		mediaPlayer.release();
		mediaPlayer = null;
	}
	
	
	
	private void setDataSource(Song song) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException{
		if(song.isDownloaded()){
			 File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
			 File dataDir = new File(folder, VkmusicActivity.DATA_DIR);
			File mp3File = new File(dataDir, song.getFileName());
			mediaPlayer.setDataSource(context, Uri
			    .fromFile(mp3File));
		}else{
			mediaPlayer.setDataSource(song.getUrl());
		}
	}
	
	

}
