package com.miritia.mobile.vkmusic.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One song of the audio.get response, and whether its file is already in the Music folder.
 */
public class Song {

	private Long aid;
	private String artist;
	private String title;
	private Integer duration;
	private String url;
	private boolean downloaded;
	
	public Song(JSONObject json) throws JSONException {
		aid = json.getLong("aid");
		artist = json.getString("artist");
		title = json.getString("title");
		duration = json.getInt("duration");
		url = json.getString("url");
	}
	
	/**
	 * One song per object of the response array, in order.
	 */
	public static List<Song> convert(JSONArray array) throws JSONException {
		List<Song> songs = new ArrayList<Song>();
		for(int i = 0; i < array.length(); i++){
			songs.add(new Song(array.getJSONObject(i)));
		}
		return songs;
	}
	
	/**
	 * The name of the song's file in Music/VkmusicActivity.DATA_DIR.
	 */
	public String getFileName(){
		return artist + " - " + title + ".mp3";
	}

	public Long getAid() {
		return aid;
	}

	public String getArtist() {
		return artist;
	}

	public String getTitle() {
		return title;
	}

	public Integer getDuration() {
		return duration;
	}

	public String getUrl() {
		return url;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}
	
}
