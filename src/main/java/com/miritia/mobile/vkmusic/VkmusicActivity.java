/*
 * Runs the app's single screen. On create it shows an OAuth dialog. When onComplete receives the
 * redirect URL, it pulls the access token from the URL fragment, fetches the audio list as JSON,
 * and fills a table with one MusicRow per song, all sharing one Player. Songs found on disk under
 * Music/DATA_DIR are marked downloaded before their rows are built. Helper methods wrap a
 * VkSession for saving, checking and resetting a stored token.
 */
package com.miritia.mobile.vkmusic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.miritia.mobile.vkmusic.data.Song;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class VkmusicActivity extends Activity implements VKAuthListener {

	public static final String CALLBACK_URL = "http://api.vkontakte.ru/blank.html";
	public static final String DATA_DIR = ".vkmusic";

	/**
	 * Base API URL, overridable with the vk.api.url system property; GET_AUDIO_URL is built from
	 * it once at class load.
	 */
	private static final String VK_API_URL = System.getProperty("vk.api.url", "https://api.vkontakte.ru/method/");
	private static final String GET_AUDIO_URL = VK_API_URL + "audio.get";
	private static final String OAUTH_AUTHORIZE_URL = "https://api.vkontakte.ru/oauth/authorize?client_id=YOUR_CLIENT_ID&scope=audio&redirect_uri=" + CALLBACK_URL + "&display=touch&response_type=token";
		
	/**
	 * Captures the token only when an '&' follows it: "access_token=ab12&expires_in=0" yields
	 * ab12, but a fragment ending in the token does not match.
	 */
	private static final Pattern ACCESS_TOKEN_PATTERN = Pattern.compile("access_token=([0-9A-z]*)&");
	
	private List<MusicRow> musicRows;
	private Activity context; 
	private Player player;
	private VkSession vkSession;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("!", "create");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        context = this; 
        vkSession = new VkSession(context);
		// The activity passes itself as the VKAuthListener, so the dialog's outcome arrives in
		// onComplete or onError.
		VkDialog dialog = new VkDialog(context, OAUTH_AUTHORIZE_URL, this);
		dialog.show();
        player = new Player(this);
        
        
    }
	@Override
	protected void onStart() {
		super.onStart();
		Log.i("!", "start");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("!", "resume");
	}
	@Override
	protected void onPause() {
		super.onPause();
		Log.i("!", "pause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i("!", "stop");
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		player.destroy();
		player = null;
		Log.i("!", "destroy");
	}
	
	
	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.i("!", "onSaveInstanceState...");
		super.onSaveInstanceState(savedInstanceState);
	}
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i("!", "onRestoreInstanceState...");
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	
	public String[] getAccessToken(String url){
		// Splits the fragment after '#' into key=value parts, e.g. "x#a=1&b=2" gives ["a=1",
		// "b=2"]; a URL without '#' throws ArrayIndexOutOfBoundsException.
		return url.split("#")[1].split("&");
	}
	
	public boolean hasAccessToken(){
		boolean result = false;
		String[] hash = vkSession.getAccessToken();
		if(hash != null){
			// hash[3] is read as the save time in milliseconds and hash[1] as a lifetime in
			// seconds. The token counts only if the first three entries are not all empty with
			// time 0, and only while elapsed seconds stay below the lifetime: saved 3,600,000 ms
			// ago with lifetime 86400 gives 3600 < 86400, so true.
			long moment = Long.parseLong(hash[3]);
			long current = System.currentTimeMillis();
			long diff = current - moment;
			long finalDiff = diff / 1000;
			if(!((hash[0].equals("") & hash[1].equals("") & hash[2].equals("") & (Long.parseLong(hash[3]) == 0L))) && finalDiff < Long.parseLong(hash[1]) ){
				result = true;
			}
		}
		return result;
		
	}
	public void saveAccessToken(String accessToken, String expires, String uid){
		vkSession.saveAccessToken(accessToken, expires,  uid);
		
	}
	public void resetAccessToken(){
		vkSession.resetAccessToken();
		
	}
	/**
	 * Runs the whole load in order: token, JSON text, songs, rows. A request that fails before any
	 * text is read yields empty text, which extractSongs turns into an empty list and so an empty
	 * table.
	 */
	public void onComplete(String url) {
		Log.i("!", "onComplete...");
		String accessToken = extractAccessToken(url);
		StringBuffer jsonBuffer = getJSONBuffer(accessToken);
		List<Song> songs = extractSongs(jsonBuffer);
		viewSongs(songs);
	}
	
	/**
	 * Rows are replaced, but songs are appended to the player's list, which is never cleared here.
	 */
	private void viewSongs(List<Song> songs ){
		Log.i("!", "viewSongs...");
		TableLayout main = (TableLayout)findViewById(R.id.tableLayout);
		main.removeAllViews();
		musicRows = new ArrayList<MusicRow>();
		for(Song s : songs){
			// The flag is set from the file on disk before the row is built, because the row reads
			// it to decide whether to show the download button.
			s.setDownloaded(alreadyDownloaded(s));
			player.addSong(s);
			MusicRow row = new MusicRow(context, s, player);
			TableLayout.LayoutParams tableRowParams=
					  new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);

					tableRowParams.setMargins(2, 5, 2, 5);

			row.setLayoutParams(tableRowParams);
			main.addView(row, tableRowParams);
			addRuler(main);
			musicRows.add(row);
			
		}
	}
	
	/**
	 * A white strip 2 pixels high across the full width, used as the separator after each row.
	 */
	private void addRuler(TableLayout main){
		View ruler = new View(this);
		ruler.setBackgroundColor(Color.WHITE);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 2);
		lp.setMargins(5, 50, 5, 5);
		main.addView(ruler, lp);
	}
	
    private boolean alreadyDownloaded(Song song) {
        boolean downloaded = false;
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File dataDir = new File(folder, DATA_DIR);
		// Downloaded means a regular file with the song's file name exists in the data folder; a
		// file of any size counts.
		if(dataDir.exists() && !dataDir.isFile()){
			File songFile = new File(dataDir, song.getFileName());
			if(songFile.exists() && songFile.isFile()){
				downloaded = true;
			}
   		}
		return downloaded;
    }
	
	/**
	 * Expects {"response": [...]}. Returns an empty list on a JSON error, e.g. an error object or
	 * text cut short by a failed read.
	 */
	private List<Song> extractSongs(StringBuffer jsonBuffer){
		List<Song> songs = new ArrayList<Song>();
		try {
			songs = Song.convert(new JSONObject(jsonBuffer.toString()).getJSONArray("response"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return songs;
	}
	
	/**
	 * Lines are trimmed and joined with no separator, which suits JSON since its line breaks are
	 * only whitespace. On an exception the text read so far, possibly empty, is returned.
	 */
	private StringBuffer getJSONBuffer(String accessToken){
		StringBuffer jsonBuffer = new StringBuffer();
		try {
			URL action = new URL(GET_AUDIO_URL + "?access_token=" + accessToken);
			BufferedReader in = new BufferedReader(new InputStreamReader(action.openStream()));
			String str;
			while ((str = in.readLine()) != null) {
				jsonBuffer.append(str.trim());
			}
			in.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return jsonBuffer;
	}
	
	public void onError(String error) {
		
	}
	
	private String extractAccessToken(String url){
		String[] parts = url.split("#");
		// Assumes the URL has a '#' fragment; without one parts[1] throws
		// ArrayIndexOutOfBoundsException. When the pattern finds no token, the empty string is
		// returned.
		String fragment = parts[1];
		String accessToken = "";
		Matcher m = ACCESS_TOKEN_PATTERN.matcher(fragment);
		if(m.find()){
			accessToken = m.group(1);
		}
		return accessToken;
	}
	
	  @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.my_menu, menu);
	        return true;
	    }

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	        // The premium item opens a store page in whatever app handles ACTION_VIEW for that
	        // URL; other items go to the default handling.
	        case R.id.premium_menu:
	        		Intent i = new Intent(Intent.ACTION_VIEW);
	        		i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.miritia.mobile.vkmusicplus"));
	        		startActivity(i);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	        }
	    }
	    
}
