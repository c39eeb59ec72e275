/*
 * Plays a media stream from a URL on a SurfaceView, with a play/pause toggle, a restart button and
 * a controller bar that a tap on the video shows or hides. Creating the surface builds a new
 * MediaPlayer, which prepares asynchronously. onPrepared and onVideoSizeChanged each set a flag,
 * and whichever of them fires second calls startVideoPlayback. Pausing or destroying the activity
 * releases the player and clears those flags, and only surfaceCreated builds another player. At
 * completion, a buffering percent below one is treated as a failed load and shows the error view.
 */
package com.apps.foundry.tempo;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.apps.foundry.tempo.component.Util;
import com.apps.foundry.tempo.element.ErrorView;
import com.apps.foundry.tempo.element.LoadingView;

public class MediaActivity
	extends Activity
	implements SurfaceHolder.Callback,
			   MediaPlayer.OnBufferingUpdateListener,
		 	   MediaPlayer.OnCompletionListener,
			   MediaPlayer.OnPreparedListener,
			   MediaPlayer.OnVideoSizeChangedListener,
			   View.OnClickListener {
	
	/**
	 * Each tag marks a clicked view for onClick. The tags are boxed Integers compared with ==,
	 * which matches because Integer.valueOf returns the same cached object for small values like
	 * these.
	 */
	private static final Integer SURFACE_VIEW_TAG = 1;
	private static final Integer PLAY_TAG = 2;
	private static final Integer STOP_TAG = 3;
	private static final Integer RESET_TAG = 4;
	
	private SurfaceView _surfaceView;
	private SurfaceHolder _holder;
	private MediaPlayer _mediaPlayer;
	
	private ImageButton _play;
	private ImageButton _stop;
	private ImageButton _reset;
	private LinearLayout _controllerLayout;
	private LoadingView _loadingView;
	private ErrorView _errorView;
	
	private int _mediaWidth;
	private int _mediaHeight;
	/**
	 * Holds the last buffering percent the player reported. onCompletion reads it to tell a stream
	 * that never loaded from one that simply ended.
	 */
	private int _percent;
	private boolean _isMediaSizeKnown = false;
	private boolean _isMediaReadyToBePlayed = false;
	/**
	 * True while playback runs or is about to start, so the play button shows the pause image.
	 * Each counted play tap flips it.
	 */
	private boolean _isPlayButtonTapped = true;
	/**
	 * Only the stop button sets this. It tells restartIfMediaStopped that the player must be
	 * prepared again before it can start.
	 */
	private boolean _isMediaStopped = false;
	
	private String _path;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stream);
        
        _surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        _surfaceView.setOnClickListener(this);
        _surfaceView.setTag(SURFACE_VIEW_TAG);
        
        _loadingView = (LoadingView) findViewById(R.id.loading_view);
        _loadingView.setLoadingText(getString(R.string.buffering));
        _loadingView.setVisibility(View.GONE);
        
        _errorView = (ErrorView) findViewById(R.id.error_view);
        _errorView.setErrorMessage(getString(R.string.error_playing_media));
        _errorView.setVisibility(View.GONE);
        
        _controllerLayout = (LinearLayout) findViewById(R.id.controller_layout);
        _controllerLayout.setVisibility(View.GONE);
        
        _play = (ImageButton) findViewById(R.id.play);
        _play.setTag(PLAY_TAG);
        _play.setOnClickListener(this);
        
        _stop = (ImageButton) findViewById(R.id.stop);
        _stop.setTag(STOP_TAG);
        _stop.setVisibility(View.GONE); // Hide stop button.
        _stop.setOnClickListener(this);
        
        _reset = (ImageButton) findViewById(R.id.reset);
        _reset.setTag(RESET_TAG);
        _reset.setOnClickListener(this);
        
        _holder = _surfaceView.getHolder();
        _holder.addCallback(this);
        // Push buffers let the MediaPlayer draw into the surface. The holder callback, not
        // onCreate, starts loading.
        _holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	_path = extras.getString("url");
        }
        // A banner's ACTION_VIEW intent carries the URL as its data instead.
        if (_path == null) {
        	_path = getIntent().getDataString();
        }
    }
	
    @Override
	protected void onDestroy() {
		
		super.onDestroy();
		releaseMediaPlayer();
		cleanUp();
    }

    @Override
	protected void onPause() {
		
		super.onPause();
		// The player is dropped on every pause, so a paused stream does not keep playing or hold
		// the decoder.
		releaseMediaPlayer();
		cleanUp();
    }
    
    /**
     * Clears readiness so startVideoPlayback cannot run until both callbacks fire again for the
     * next player. The next player starts on its own, so the button offers pause again.
     */
    private void cleanUp() {
    	
    	_mediaWidth = 0;
    	_mediaHeight = 0;    	
        _isMediaReadyToBePlayed = false;
        _isMediaSizeKnown = false;        
        _isPlayButtonTapped = true;
        _play.setImageResource(R.drawable.pause);
    }
	
	private static final int STREAM_VIDEO = 2;
	
    private void playMedia(Integer streamType) {
    	
    	// Flags are reset first so the new player's callbacks never see readiness or a size left
    	// over from a previous player.
    	cleanUp();
		try {
			_mediaPlayer = new MediaPlayer();
			_mediaPlayer.setDataSource(_path);
			_mediaPlayer.setDisplay(_holder);
			_mediaPlayer.setOnBufferingUpdateListener(this);
			_mediaPlayer.setOnCompletionListener(this);
			_mediaPlayer.setOnPreparedListener(this);
			_mediaPlayer.setOnVideoSizeChangedListener(this);
			_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Preparation runs in the background and onPrepared fires when it is done. Failures
			// during preparation are reported through the player's listeners, not through this
			// catch.
			_mediaPlayer.prepareAsync();
			
		} catch (Exception e) {
			// A failure here, such as a missing path, shows the error view in place of the loading
			// view.
			Util.log(e.getMessage());
			_loadingView.setVisibility(View.GONE);
			_errorView.setVisibility(View.VISIBLE);
		}		
	}
    
    private void startVideoPlayback() {
    	
    	Util.log("startVideoPlayback");
    	_loadingView.setVisibility(View.GONE);
    	_surfaceView.setEnabled(true);
    	// Sizes the surface buffer to the recorded video size. The size is non-zero here because
    	// every caller first requires _isMediaSizeKnown.
    	_holder.setFixedSize(_mediaWidth, _mediaHeight);
    	_mediaPlayer.start();	 
    }
    
    private void releaseMediaPlayer() {
    	
    	if (_mediaPlayer != null) {
    		_mediaPlayer.stop();
    		_mediaPlayer.release();
    		// Nulling the field turns a second call into a no-op, as when onPause is followed by
    		// onDestroy.
    		_mediaPlayer = null;
    	}    	
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		Util.log("surfaceCreated called");
		// The surface stays disabled until playback starts, so taps cannot open the controller bar
		// while buffering.
		_surfaceView.setEnabled(false);
		_loadingView.setVisibility(View.VISIBLE);
		playMedia(STREAM_VIDEO);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
		Util.log("surfaceChanged called");
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
				
		_percent = percent;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		
		Util.log("onCompletion called: " + String.valueOf(_percent));
		// A completion with under 1 percent buffered, for example 0 when the stream could not be
		// read, shows the error view. A normal end leaves the screen as it is.
		if (_percent < 1) {
			_surfaceView.setEnabled(false);
			_loadingView.setVisibility(View.GONE);
			_errorView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		
		_isMediaReadyToBePlayed = true;

		// Preparation and the video size can arrive in either order. The second of the two
		// callbacks starts playback.
		if (_isMediaReadyToBePlayed && _isMediaSizeKnown) {
			startVideoPlayback();
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		
		// Zero sizes are ignored. A stream that never reports a non-zero size never sets
		// _isMediaSizeKnown and never starts.
		if (width == 0 || height == 0) {			
			Util.log("invalid video width(" + width + ") or height(" + height + ")");
			return;
		}
		
		_isMediaSizeKnown = true;
		_mediaWidth = width;
		_mediaHeight = height;
		
		if (_isMediaReadyToBePlayed && _isMediaSizeKnown) {
			startVideoPlayback();
		}
	}

	@Override
	public void onClick(View v) {
		
		// Every view with this listener carries one of the tag constants, read back through its
		// string form.
		Integer tag = Integer.valueOf(v.getTag().toString());
		
		if (tag == SURFACE_VIEW_TAG) {

			showControllerLayout();
		} else if (tag == PLAY_TAG) {
			
			// Taps are ignored until the current player is prepared and sized.
			if (_isMediaReadyToBePlayed && _isMediaSizeKnown) {

				restartIfMediaStopped();
				
				// false means paused, so playback starts and the pause image is shown. true means
				// playing, so the player pauses and the play image is shown.
				if (!_isPlayButtonTapped) {

					_play.setImageResource(R.drawable.pause);
					startVideoPlayback();
				} else {
					
					_play.setImageResource(R.drawable.play);
					if (_mediaPlayer != null) {
						_mediaPlayer.pause();
					}
				}
				// Flips the state after either branch. For example, playing (true) becomes paused
				// (false).
				_isPlayButtonTapped = !_isPlayButtonTapped ? true : false;
			}
		} else if (tag == STOP_TAG) {
			
			// Button never shown.
			if (_mediaPlayer != null) {
				_isMediaStopped = true;
				_isPlayButtonTapped = false;
				_play.setImageResource(R.drawable.play);
				_mediaPlayer.stop();
			}
		} else if (tag == RESET_TAG) {
			
			// Like play, ignored until the current player is prepared and its size is known.
			if (_mediaPlayer != null && _isMediaReadyToBePlayed && _isMediaSizeKnown) {
				restartIfMediaStopped();
				// Rewinds to the start. A paused player is started again and the button shows
				// pause; a playing one carries on from 0.
				_mediaPlayer.seekTo(0);
				if (!_mediaPlayer.isPlaying()) {
					_isPlayButtonTapped = true;
					_play.setImageResource(R.drawable.pause);
					startVideoPlayback();
				}
			}
		}
	}
	
	private void restartIfMediaStopped() {
				
		if (_isMediaStopped) {
			
			try {
				// A stopped player must be prepared again before it can start. The flag is cleared
				// even if this throws.
				_mediaPlayer.prepareAsync();
			} catch (Exception e) {
				e.printStackTrace();
			}
			_isMediaStopped = false;
		}
	}
	
	private void showControllerLayout() {

		// Each tap on the surface toggles the controller bar between shown and hidden.
		if (_controllerLayout.getVisibility() == View.GONE) {
			_controllerLayout.setVisibility(View.VISIBLE);
		} else {
			_controllerLayout.setVisibility(View.GONE);
		}
	}
}
