/*
 * Plays audio streamed from a URL, taken from the "url" extra or else the intent's data, with
 * play/pause, rewind and stop buttons. onCreate sets up the views and gives each button an integer
 * tag, which onClick reads to decide the action. A StreamingMediaPlayer is then built around the
 * play button and progress bar. Each action goes through its media player. onPause releases that
 * player and raises _isReleased. onResume checks the flag, so only a resume after a pause builds a
 * fresh streamer.
 */
package com.apps.foundry.tempo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.apps.foundry.tempo.component.StreamingMediaPlayer;
import com.apps.foundry.tempo.element.ErrorView;
import com.apps.foundry.tempo.element.LoadingView;

import java.io.IOException;

public class AudioStreamActivity extends Activity implements View.OnClickListener {
	private ProgressBar _progressBar;
	private ImageButton _play, _stop, _reset;
	private StreamingMediaPlayer _audioStreamer;
	
	private LinearLayout _controllerLayout;
	
	private ErrorView _errorView;
	private LoadingView _loadingView;
	
	private boolean _isPlayButtonTapped = true;
	/**
	 * Stays false through the first onResume after onCreate, so that onResume does not start a
	 * second stream on top of the one onCreate began.
	 */
	private boolean _isReleased = false;
	
	/**
	 * onClick turns each tag back into an int and compares it with these Integer constants. The
	 * comparison unboxes them, so the values match numerically, for example PLAY_TAG 2 becomes "2"
	 * and then 2 again.
	 */
	private final static Integer PLAY_TAG = 2, STOP_TAG = 3, RESET_TAG = 4;
	
	private String _path;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.stream);
		
		_controllerLayout = (LinearLayout)findViewById(R.id.controller_layout);
		_controllerLayout.setVisibility(View.VISIBLE);
		
		_progressBar = (ProgressBar)findViewById(R.id.progress_bar);
		_progressBar.setVisibility(View.VISIBLE);
		
		_loadingView = (LoadingView)findViewById(R.id.loading_view);
		_loadingView.setLoadingText(getString(R.string.buffering));
		_loadingView.setVisibility(View.GONE);
		
		_errorView = (ErrorView)findViewById(R.id.error_view);
		_errorView.setErrorMessage(getString(R.string.error_playing_media));
		_errorView.setVisibility(View.GONE);
		
		_play = (ImageButton)findViewById(R.id.play);
		_play.setTag(PLAY_TAG);
		_play.setOnClickListener(this);

		_stop = (ImageButton)findViewById(R.id.stop);
		_stop.setTag(STOP_TAG);
		// The stop button starts hidden but still gets the listener, so it responds if it is made
		// visible.
		_stop.setVisibility(View.GONE);
		_stop.setOnClickListener(this);

		_reset = (ImageButton)findViewById(R.id.reset);
		_reset.setTag(RESET_TAG);
		_reset.setOnClickListener(this);

		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			_path = extras.getString("url");
		}
		// A banner's ACTION_VIEW intent carries the URL as its data instead; with neither, _path
		// stays null and is still passed to startStreaming.
		if(_path == null) {
			_path = getIntent().getDataString();
		}
		startStreamingAudio();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseMediaPlayer();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Releasing here as well as in onDestroy means playback stops once the activity leaves the
		// foreground; onResume streams it again from the start.
		releaseMediaPlayer();
		_isReleased = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(_isReleased){
			_isReleased = false;
			startStreamingAudio();
		}
	}

	@Override
	public void onClick(View v) {
		// Any view handled here must carry a tag whose text parses as an integer.
		int tag = Integer.valueOf(v.getTag().toString());
		if(tag == PLAY_TAG){
			// Until the streamer exposes a media player, a tap on play does nothing.
			if(_audioStreamer.getMediaPlayer() != null){
				if(_audioStreamer.getMediaPlayer().isPlaying()){
					_audioStreamer.getMediaPlayer().pause(); 
					_play.setImageResource(R.drawable.play);
				}else{
					_audioStreamer.getMediaPlayer().start();
					// The progress updater is started again each time playback resumes from pause.
					_audioStreamer.startPlayProgressUpdater();
					_play.setImageResource(R.drawable.pause);
				}
				_isPlayButtonTapped = !_isPlayButtonTapped;
			}
			return;
		}else if(tag == RESET_TAG){
			if(_audioStreamer.getMediaPlayer() != null){
				// Rewinding while paused starts playback again, as the pause icon then says.
				_audioStreamer.getMediaPlayer().seekTo(0);
				if(!_audioStreamer.getMediaPlayer().isPlaying()){
					_isPlayButtonTapped = true;
					_audioStreamer.getMediaPlayer().start();
					_audioStreamer.startPlayProgressUpdater();
					_play.setImageResource(R.drawable.pause);
				}
			}
		}else if(tag == STOP_TAG){
			if(_audioStreamer.getMediaPlayer() != null){
				_audioStreamer.getMediaPlayer().stop();
			}
		}
	}

	private void releaseMediaPlayer() {
		_audioStreamer.release();
	}
	/**
	 * Replaces any existing streamer with a new one bound to the same play button and progress
	 * bar, and calls interrupt on the old one first.
	 */
	private void startStreamingAudio(){
		try {
			if(_audioStreamer != null){
				_audioStreamer.interrupt();
			}
			_audioStreamer = new StreamingMediaPlayer(this, _play, _progressBar);
			_audioStreamer.startStreaming(_path);
		} catch(IOException e){
			return;
		}
	}
}
