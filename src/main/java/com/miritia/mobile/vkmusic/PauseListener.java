/*
 * Receives the song the Player was on when playback paused.
 */
package com.miritia.mobile.vkmusic;

import com.miritia.mobile.vkmusic.data.Song;

public interface PauseListener {

	public void onSongPause(Song s);
	
}
