/*
 * Plays video in MediaActivity and audio in AudioStreamActivity against Robolectric's
 * ShadowMediaPlayer. Before an activity is built, start registers the URL's duration and
 * preparation delay with the shadow. The create listener records every MediaPlayer the activities
 * make, in order, so tests pick players by index. Time moves only when idle advances the main
 * looper, which completes preparation after its delay and moves playback positions. Surface
 * creation and video size are fed to the activity by hand.
 */
package com.apps.foundry.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The video and audio players, started as a banner starts them (ACTION_VIEW with the URL as data),
 * with Robolectric's media player as the device.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
	/**
	 * A new list per test, since JUnit builds a new instance for each, so index 0 is always the
	 * first player that test's activities created.
	 */
	private final List<MediaPlayer> _players = new ArrayList<MediaPlayer>();

	@Before
	public void watchPlayers() {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> _players.add(player));
		// Frames no longer move the clock, so only idle() does: an animation that an earlier test's
		// article starts from its own timer (its ad rotation) leaves the players' positions alone.
		ShadowChoreographer.setPaused(true);
	}

	private static <T extends Activity> T open(Class<T> type, String url, String mime, int duration, int preparationDelay) {
		return start(type, url, mime, duration, preparationDelay).get();
	}

	private static <T extends Activity> ActivityController<T> start(Class<T> type, String url, String mime, int duration, int preparationDelay) {
		// A negative duration registers no media info, so the shadow player has nothing for that
		// URL; a preparation delay of -1 leaves preparation unfinished, so only an invoked error
		// listener moves the screen on.
		if (duration >= 0) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, preparationDelay));
		}
		// setup() runs create, start and resume with the URL as data and the mime type as type.
		return Robolectric.buildActivity(type, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), mime)).setup();
	}

	/** The user switches away and comes back: the activity is paused and stopped, then shown again. */
	private static void leaveAndReturn(ActivityController<?> controller) {
		controller.pause().stop().restart().start().resume();
	}

	/** The window's surface comes up, as the device reports it to the holder's callbacks. */
	private static void createSurface(MediaActivity activity) {
		SurfaceView surface = (SurfaceView) activity.findViewById(R.id.surface_view);
		// Robolectric never creates the surface, so each callback the activity registered on the
		// holder is told it was; this must follow setup, once the callbacks exist, and be repeated
		// after the activity comes back.
		for (SurfaceHolder.Callback callback : Shadows.shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
	}

	private static void idle(long millis) {
		// Moves the looper clock by millis and runs what falls due, including the shadow player's
		// prepared event and position updates; idle(0) runs only what is already due.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static int icon(Activity activity) {
		// getCreatedFromResId reports which drawable resource the play button shows, so it can be
		// compared with R.drawable.play and R.drawable.pause.
		return Shadows.shadowOf(((ImageButton) activity.findViewById(R.id.play)).getDrawable()).getCreatedFromResId();
	}

	private static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private static void showsError(Activity activity) {
		View error = activity.findViewById(R.id.error_view);
		// The activity's class name in the message tells which of the two players failed.
		assertEquals(activity.getClass().getSimpleName(), View.VISIBLE, error.getVisibility());
		assertEquals(activity.getString(R.string.error_playing_media), Stand.text(error, R.id.error_text));
	}

	@Test
	public void videoStartsOncePreparedAndSizedThenPausesAndResets() {
		String url = "http://www.tempo.co/media/promo.mp4";
		MediaActivity activity = open(MediaActivity.class, url, "video/mp4", 60000, 500);
		createSurface(activity);
		MediaPlayer player = _players.get(0);
		assertEquals(DataSource.toDataSource(url), Shadows.shadowOf(player).getDataSource());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_view).getVisibility());

		// 500 ms is the registered preparation delay, so the player is prepared exactly now.
		idle(500);
		assertTrue(Shadows.shadowOf(player).isPrepared());
		assertFalse("waits for the video size", player.isPlaying());
		// The size callback is called directly: 0 by 0 leaves playback waiting, and 320 by 240
		// starts it and hides the loading view.
		activity.onVideoSizeChanged(player, 0, 0);
		assertFalse("a zero size is no size", player.isPlaying());
		activity.onVideoSizeChanged(player, 320, 240);
		assertTrue(player.isPlaying());
		assertEquals(View.GONE, activity.findViewById(R.id.loading_view).getVisibility());

		tap(activity, R.id.surface_view);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.controller_layout).getVisibility());
		idle(3000);
		// Each play tap toggles playback and swaps the icon: pausing shows play, resuming shows
		// pause.
		tap(activity, R.id.play);
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.play, icon(activity));
		tap(activity, R.id.play);
		assertTrue(player.isPlaying());
		assertEquals(R.drawable.pause, icon(activity));

		tap(activity, R.id.play);
		tap(activity, R.id.reset);
		// Reset on a paused video seeks to 0 and resumes; idle(0) runs the posted work without
		// moving the clock, so the position is still 0.
		idle(0);
		assertEquals(0, player.getCurrentPosition());
		assertTrue("reset resumes a paused video", player.isPlaying());
		assertEquals(R.drawable.pause, icon(activity));
	}

	@Test
	public void audioStreamsWithProgressThenPausesAndResets() {
		String url = "http://www.tempo.co/media/jingle.mp3";
		AudioStreamActivity activity = open(AudioStreamActivity.class, url, "audio/mp3", 30000, 400);
		MediaPlayer player = _players.get(0);
		ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progress_bar);
		assertEquals(DataSource.toDataSource(url), Shadows.shadowOf(player).getDataSource());
		// The play button stays disabled until the player is prepared.
		assertFalse(activity.findViewById(R.id.play).isEnabled());

		// After the 400 ms delay the audio starts on its own, with no size step as the video
		// needs.
		idle(400);
		assertTrue(player.isPlaying());
		assertTrue(activity.findViewById(R.id.play).isEnabled());
		assertEquals(R.drawable.pause, icon(activity));
		assertEquals(30000, progress.getMax());
		idle(2000);
		// After 2000 ms of play the bar reads about 2000; the delta of 100 allows for the update
		// period.
		assertEquals(2000, progress.getProgress(), 100);

		tap(activity, R.id.play);
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.play, icon(activity));
		// While paused, two more seconds leave the bar at about 2000.
		idle(2000);
		assertEquals(2000, progress.getProgress(), 100);

		tap(activity, R.id.play);
		assertTrue(player.isPlaying());
		tap(activity, R.id.reset);
		// Reset restarts from 0, so one second later the bar reads about 1000.
		idle(1000);
		assertEquals(1000, progress.getProgress(), 100);
	}

	@Test
	public void playersComeBackAfterTheUserReturns() {
		String url = "http://www.tempo.co/media/promo.mp4";
		ActivityController<MediaActivity> video = start(MediaActivity.class, url, "video/mp4", 60000, 500);
		createSurface(video.get());
		idle(500);
		video.get().onVideoSizeChanged(_players.get(0), 320, 240);
		tap(video.get(), R.id.surface_view);
		// Returning makes a new player, index 1, which needs its surface again.
		leaveAndReturn(video);
		createSurface(video.get());
		MediaPlayer again = _players.get(1);
		// As a device does, a call the player's state does not allow puts it in its error state.
		Shadows.shadowOf(again).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// Reset comes before the new player is prepared; under EMULATE a call its state forbids
		// would show the error view, which the checks below rule out.
		tap(video.get(), R.id.reset);
		idle(500);
		video.get().onVideoSizeChanged(again, 320, 240);
		assertTrue("reset waits for the new player to be prepared", again.isPlaying());
		assertEquals(View.GONE, video.get().findViewById(R.id.error_view).getVisibility());

		ActivityController<AudioStreamActivity> audio = start(AudioStreamActivity.class, "http://www.tempo.co/media/jingle.mp3", "audio/mp3", 30000, 400);
		idle(400);
		leaveAndReturn(audio);
		// Two video players, the first audio player and the one made on return give 4, so the
		// newest is index 3.
		assertEquals("a new audio player after returning", 4, _players.size());
		idle(400);
		assertTrue(_players.get(3).isPlaying());
		tap(audio.get(), R.id.play);
		assertFalse(_players.get(3).isPlaying());
	}

	@Test
	public void unplayableStreamsShowTheErrorText() {
		MediaActivity video = open(MediaActivity.class, "http://www.tempo.co/media/broken.mp4", "video/mp4", 0, -1);
		createSurface(video);
		// Reports an I/O failure through the player's error listener, as a device would.
		Shadows.shadowOf(_players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		showsError(video);
		assertEquals(View.GONE, video.findViewById(R.id.loading_view).getVisibility());

		AudioStreamActivity audio = open(AudioStreamActivity.class, "http://www.tempo.co/media/broken.mp3", "audio/mp3", 0, -1);
		// Before any failure, the audio screen shows no error.
		assertEquals(View.GONE, audio.findViewById(R.id.error_view).getVisibility());
		Shadows.shadowOf(_players.get(1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		showsError(audio);

		// A URL the player refuses at once.
		showsError(open(AudioStreamActivity.class, "http://www.tempo.co/media/missing.mp3", "audio/mp3", -1, 0));
	}
}
