/*
 * Receives the song the Player has just started or prepared.
 */
package com.miritia.mobile.vkmusic;

import com.miritia.mobile.vkmusic.data.Song;

public interface PlayListener {

	public void onSongPlay(Song s);
	
}
