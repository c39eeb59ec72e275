/*
 * Streams audio through MediaPlayer with callbacks on this object. startStreaming sets the source
 * and calls prepareAsync; onPrepared starts playback and the once-a-second updater on the main
 * handler. Buffering updates move the secondary progress, and completion turns the button back to
 * play. interrupt and release stop a pending start and the updater. The context must be an
 * Activity, since showError casts it.
 */
package com.apps.foundry.tempo.component;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.apps.foundry.tempo.R;

import java.io.IOException;

/**
 * Streams audio from a URL. The progress bar shows the buffered part as secondary progress and
 * the played part as progress; the play button shows pause while playing. A stream that cannot be
 * played shows the activity's error view (R.id.error_view).
 */
public class StreamingMediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener {
	/**
	 * Milliseconds between played-position updates.
	 */
	private static final int PROGRESS_UPDATE_MILLIS = 1000;

	private Context _context;
	private ImageButton _playButton;
	private ProgressBar _progressBar;
	private MediaPlayer _player;
	/**
	 * Set by onPrepared and cleared only by release; it gates getMediaPlayer and tells a normal
	 * completion from a failed one.
	 */
	private boolean _isPrepared = false;
	/**
	 * Set by interrupt and cleared by startStreaming, so a prepare finishing after interrupt does
	 * not start playback.
	 */
	private boolean _isInterrupted = false;
	private final Handler _handler = new Handler(Looper.getMainLooper());

	public StreamingMediaPlayer(Context context, ImageButton playButton, ProgressBar progressBar) {
		_context = context;
		_playButton = playButton;
		_progressBar = progressBar;
	}

	/**
	 * Starts buffering the stream; playback begins once it is prepared.
	 */
	public void startStreaming(String mediaUrl) throws IOException {
		_isInterrupted = false;
		// Stays disabled until onPrepared.
		_playButton.setEnabled(false);
		_progressBar.setProgress(0);
		_progressBar.setSecondaryProgress(0);

		MediaPlayer player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnBufferingUpdateListener(this);
		player.setOnCompletionListener(this);
		try {
			player.setDataSource(mediaUrl);
		} catch (IOException | RuntimeException e) {
			player.release();
			showError();
			throw new IOException("Cannot stream " + mediaUrl, e);
		}
		// Stored only after the source was accepted, so release never sees a player whose setup
		// failed.
		_player = player;
		player.prepareAsync();
	}

	/**
	 * Null until the stream is prepared.
	 */
	public MediaPlayer getMediaPlayer() {
		return _isPrepared ? _player : null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (_isInterrupted) {
			return;
		}
		_isPrepared = true;
		// At least 1, so a duration of 0 or -1, which means unknown, still gives a valid maximum.
		_progressBar.setMax(Math.max(mp.getDuration(), 1));
		_playButton.setEnabled(true);
		_playButton.setImageResource(R.drawable.pause);
		mp.start();
		startPlayProgressUpdater();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Example: a maximum of 240000 ms at 50 percent gives 120000. Before onPrepared the bar's
		// default maximum of 100 maps percent directly.
		_progressBar.setSecondaryProgress(_progressBar.getMax() * percent / 100);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		_playButton.setImageResource(R.drawable.play);
		// Completion before the stream was ever prepared is the player giving up on it.
		if (!_isPrepared) {
			showError();
		}
	}

	private void showError() {
		((Activity) _context).findViewById(R.id.error_view).setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the played position, and repeats every second while playing.
	 */
	public void startPlayProgressUpdater() {
		// Does nothing until the stream is prepared.
		MediaPlayer player = getMediaPlayer();
		if (player == null) {
			return;
		}
		_progressBar.setProgress(player.getCurrentPosition());
		// Reschedules only while playing; after a pause or the end the loop stops until this is
		// called again.
		if (player.isPlaying()) {
			_handler.postDelayed(new Runnable() {
				public void run() {
					startPlayProgressUpdater();
				}
			}, PROGRESS_UPDATE_MILLIS);
		}
	}

	/**
	 * Stops a stream that is still being prepared from starting.
	 */
	public void interrupt() {
		_isInterrupted = true;
		// Clears every pending updater post, since the updater is the only poster on this handler.
		_handler.removeCallbacksAndMessages(null);
	}

	public void release() {
		interrupt();
		// Nulling the field makes a second release do nothing.
		if (_player != null) {
			_player.release();
			_player = null;
		}
		_isPrepared = false;
	}
}
