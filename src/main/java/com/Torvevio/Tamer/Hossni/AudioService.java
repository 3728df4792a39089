/*
 * Owns one MediaPlayer for its lifetime and plays a Playlist that a bound client hands in through
 * setPlaylist. Start intents move it through Stopped, Preparing, Playing and Paused, and every
 * change passes through setState, which writes the state into the playlist and broadcasts
 * STATE_CHANGED. Preparation is asynchronous: playItem sets the data source and calls
 * prepareAsync, and onPrepared starts playback. onCompletion advances through the playlist, errors
 * go through fail, and stop also calls stopSelf.
 */
package com.Torvevio.Tamer.Hossni;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with one MediaPlayer. Clients bind through LocalBinder, drive it
 * with startService intents (the get*Action() strings) and follow it through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static final String ACTION = "com.Torvevio.Tamer.Hossni.audio.action.";
	private static final String BROADCAST = "com.Torvevio.Tamer.Hossni.broadcast.";
	private static final String EXTRA = "com.Torvevio.Tamer.Hossni.extra.";

	private MediaPlayer mediaPlayer;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Stopped;
	// Cleared by a screen before a PLAY that must load the chosen track instead of resuming.
	private boolean autoResume = true;
	/**
	 * Echoed in every STATE_CHANGED; it is taken from any bind or start intent that carries the
	 * extra, and otherwise keeps its last value.
	 */
	private int playerType;

	@Override
	public void onCreate() {
		super.onCreate();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
	}

	@Override
	public void onDestroy() {
		mediaPlayer.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		return new LocalBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			if (getPlayAction().equals(action)) {
				// -1 when the intent names no track; play then falls back to the current index or
				// 0.
				play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
				// Restored after the PLAY, so a cleared flag affects only that one request.
				autoResume = true;
			} else if (getPauseAction().equals(action)) {
				// Pause applies only while Playing; a PAUSE during Preparing is ignored.
				if (state == PlayerState.Playing) {
					mediaPlayer.pause();
					setState(PlayerState.Paused);
				}
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getNextAction().equals(action) && (playlist != null)) {
				// False means the playlist offers no next track, and playback stops.
				if (playlist.moveToNext(AdvanceMode.MANUAL)) {
					playItem(playlist.getCurrentIndex());
				} else {
					stop();
				}
			} else if (getPreviousAction().equals(action) && (playlist != null)) {
				playlist.moveToPrevious();
				// moveToPrevious can leave an invalid index, which stops playback instead of
				// playing.
				if (playlist.isValidIndex(playlist.getCurrentIndex())) {
					playItem(playlist.getCurrentIndex());
				} else {
					stop();
				}
			}
		}
		// If the process is killed, the system does not restart the service to redeliver the
		// command.
		return START_NOT_STICKY;
	}

	String getPlayAction() {
		return ACTION + "PLAY";
	}

	String getPauseAction() {
		return ACTION + "PAUSE";
	}

	String getStopAction() {
		return ACTION + "STOP";
	}

	String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	String getNextAction() {
		return ACTION + "NEXT";
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	/** Brings a playlist just handed over in line with the player: its rows show the state. */
	void notifyPlaylistChanged() {
		if (playlist != null) {
			playlist.setPlayerState(state);
		}
	}

	void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	void setRepeatMode(RepeatMode mode) {
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}

	RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	PlaylistMode getPlaylistMode() {
		return (playlist != null) ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}

	void seekTo(int ms) {
		// Seeking is ignored unless a track is loaded; POSITION_CHANGED reports the requested
		// position.
		if (isPrepared()) {
			mediaPlayer.seekTo(ms);
			Intent intent = broadcastIntent("POSITION_CHANGED");
			intent.putExtra(EXTRA + "SEEK_POSITION", ms);
			sendBroadcast(intent);
		}
	}

	/** Position in ms, -1 when no track is loaded. */
	int getPosition() {
		return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
	}

	/** Duration in ms, -1 when no track is loaded. */
	int getDuration() {
		return isPrepared() ? mediaPlayer.getDuration() : -1;
	}

	PlayerState getState() {
		return state;
	}

	boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	boolean isPaused() {
		return state == PlayerState.Paused;
	}

	boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	boolean isPrepared() {
		return (state == PlayerState.Playing) || (state == PlayerState.Paused);
	}

	boolean isStreaming() {
		// Any non-asset location starting with "http" counts, which includes https.
		return (currentItem != null) && !currentItem.isAsset() && currentItem.getLocation().startsWith("http");
	}

	String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		String title = currentItem.getTitle();
		// Falls back to the location when the title is null or empty.
		return ((title != null) && (title.length() > 0)) ? title : currentItem.getLocation();
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlayerState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// With AdvanceMode.AUTOMATIC, the playlist decides whether another track follows; if none
		// does, the service stops.
		if ((playlist != null) && playlist.moveToNext(AdvanceMode.AUTOMATIC)) {
			playItem(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/** Resumes the paused track when it is the one asked for, else loads the track at index. */
	private void play(int index) {
		// With no playlist or an empty one, PLAY changes nothing and broadcasts nothing.
		if ((playlist == null) || (playlist.size() == 0)) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			// With index -1 and a valid current index 3, track 3 plays; if the current index is
			// also invalid, track 0 plays.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		// Resuming needs all three: paused, autoResume still set, and the same location; otherwise
		// the track reloads from the start.
		if ((state == PlayerState.Paused) && autoResume && AudioItem.isSame(playlist.getItem(index), currentItem)) {
			mediaPlayer.start();
			setState(PlayerState.Playing);
		} else {
			playItem(index);
		}
	}

	private void playItem(int index) {
		// Index and currentItem are set before Preparing is broadcast, so receivers reading the
		// now-playing text get the new track.
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		setState(PlayerState.Preparing);
		Intent text = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
		text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
		sendBroadcast(text);
		sendBroadcast(broadcastIntent("TRACK_CHANGED"));
		try {
			// reset returns the player to the idle state that setDataSource requires, whatever
			// state the previous track left it in.
			mediaPlayer.reset();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			if (currentItem.isAsset()) {
				String folder = playlist.getFolder();
				// With folder "music" and location "a.mp3" the asset opened is "music/a.mp3"; an
				// empty folder uses the location alone.
				AssetFileDescriptor fd = getAssets().openFd((folder.length() > 0)
						? folder + "/" + currentItem.getLocation() : currentItem.getLocation());
				mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The descriptor can be closed once setDataSource returns, because the player does
				// not depend on it staying open.
				fd.close();
			} else {
				mediaPlayer.setDataSource(currentItem.getLocation());
			}
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			// An I/O failure while setting up the source is reported like a playback error.
			fail();
		}
	}

	private void stop() {
		// Skips the reset and broadcast when already stopped, but stopSelf runs either way.
		if (state != PlayerState.Stopped) {
			mediaPlayer.reset();
			setState(PlayerState.Stopped);
		}
		stopSelf();
	}

	/** Stopped goes out before the error, since the Stopped handlers blank the title. */
	private void fail() {
		mediaPlayer.reset();
		setState(PlayerState.Stopped);
		Intent intent = broadcastIntent("ERROR");
		// currentItem is not cleared, so the message names the track that failed.
		intent.putExtra(EXTRA + "ERROR_MESSAGE", "Unable to play " + getNowPlayingText());
		sendBroadcast(intent);
	}

	private void setState(PlayerState state) {
		this.state = state;
		// The playlist is updated before the broadcast, so receivers redrawing their rows on
		// STATE_CHANGED see the new state.
		if (playlist != null) {
			playlist.setPlayerState(state);
		}
		Intent intent = broadcastIntent("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", state.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		sendBroadcast(intent);
	}

	private Intent broadcastIntent(String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
