/*
 * Drives the menu and match screens under Robolectric. Tests launch the menu, set its rating bars,
 * click a serie button and build Match from the intent it fires. They then step the paused main
 * looper by set milliseconds and check the countdown text and color, toasts, spoken text and the
 * beep. Every MediaPlayer the app creates is collected in players, which the tests use to find the
 * beep and to check that the sounds are released. Each loading bar step is 10 s and each first
 * shoot bar step is 1 s, as the prefs assertions show.
 */
package com.bg.shoot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.RatingBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BGShootTest {
	/**
	 * Filled by the create listener set in setUp; JUnit builds a new instance per test, so it
	 * holds only the players of the current test.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		//The host's media: every sound exists and lasts 100 ms
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// Must be registered before any activity is built, or the players created when Match
		// starts would be missed.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	//Starts the app as the launcher does
	private BGShootActivity menu() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup() runs create, start and resume, so the bars already show the stored prefs when a
		// test reads them.
		return Robolectric.buildActivity(BGShootActivity.class, launch).setup().get();
	}

	//Clicks a serie button and builds Match from the intent that it started
	private ActivityController<Match> match(BGShootActivity menu, int serie) {
		menu.findViewById(serie).performClick();
		// getNextStartedActivity takes the intent off the queue of started activities, so a later
		// read sees only intents started after this click.
		return Robolectric.buildActivity(Match.class, shadowOf(menu).getNextStartedActivity()).setup();
	}

	//Menu with a loading time of 10 s and a first shoot delay of 2 s
	private Match shortMatch(int serie) {
		BGShootActivity menu = menu();
		// Set on the menu before the click, so Match starts with 10 s of loading and a 2 s first
		// shoot delay.
		bar(menu, R.id.loadingTimeBar).setRating(1);
		bar(menu, R.id.firstShootTimeBar).setRating(2);
		return match(menu, serie).get();
	}

	private RatingBar bar(Activity activity, int id) {
		return activity.findViewById(id);
	}

	private void advance(long millis) {
		// idleFor moves the paused looper clock forward and runs each task due in that span, which
		// is how the countdown ticks here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void assertRunning(Match match, boolean running) {
		// Start and both bars are enabled only while idle, and stop only while running.
		assertEquals(!running, match.findViewById(R.id.start).isEnabled());
		assertEquals(running, match.findViewById(R.id.stop).isEnabled());
		assertEquals(!running, bar(match, R.id.loadingTimeBar).isEnabled());
		assertEquals(!running, bar(match, R.id.firstShootTimeBar).isEnabled());
	}

	@Test
	public void launcherStartsMenuWithDefaultTimes() {
		BGShootActivity menu = menu();
		assertEquals(BGShootActivity.class.getName(), menu.getIntent().getComponent().getClassName());
		assertEquals(60, menu.getPrefs(BGShootActivity.LOADING_TIME));
		assertEquals(1, menu.getPrefs(BGShootActivity.FIRST_SHOOT_TIME));
		// The bars show the stored values divided by their step: 60 s is 6 on the loading bar, and
		// 1 s is 1 on the delay bar.
		assertEquals(6, bar(menu, R.id.loadingTimeBar).getRating(), 0);
		assertEquals(1, bar(menu, R.id.firstShootTimeBar).getRating(), 0);
	}

	@Test
	public void menuLoadingBarStoresSeconds() {
		BGShootActivity menu = menu();
		bar(menu, R.id.loadingTimeBar).setRating(2);
		assertEquals(20, menu.getPrefs(BGShootActivity.LOADING_TIME));
		// The menu toast shows the value with one decimal.
		assertEquals("20.0 s", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuFirstShootBarStoresDelay() {
		BGShootActivity menu = menu();
		bar(menu, R.id.firstShootTimeBar).setRating(3);
		assertEquals(3, menu.getPrefs(BGShootActivity.FIRST_SHOOT_TIME));
		assertEquals("3.0 s", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachSerieOpensMatchWithItsTimes() {
		// Each row is the button id followed by the expected closeTime, openTime, serieTime and
		// serieIteration, in the order of the array built below.
		int[][] series = {{R.id.serie3x7s, 1, 7, 7, 3}, {R.id.serie150s, 1, 7, 150, 1},
				{R.id.serie20s, 1, 7, 20, 1}, {R.id.serie10s, 1, 7, 10, 1},
				{R.id.serie8s, 1, 3, 8, 1}, {R.id.serie6s, 1, 3, 6, 1}, {R.id.serie4s, 1, 3, 4, 1}};
		for (int[] serie : series) {
			BGShootActivity menu = menu();
			Match match = match(menu, serie[0]).get();
			assertArrayEquals(new long[] {serie[1], serie[2], serie[3], serie[4]},
					new long[] {match.closeTime, match.openTime, match.serieTime, match.serieIteration});
			// The menu finishes itself once a serie is chosen.
			assertTrue(menu.isFinishing());
		}
	}

	@Test
	public void startRunsTheSerie() {
		Match match = shortMatch(R.id.serie8s);
		TextView text = match.findViewById(R.id.text);
		MediaPlayer beep = players.stream().filter(p -> shadowOf(p).getSourceResId() == R.raw.beep).findFirst().get();
		assertRunning(match, false);
		match.findViewById(R.id.start).performClick();
		assertRunning(match, true);
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals("Load", ShadowToast.getTextOfLatestToast());
		assertEquals("Load", tts.getLastSpokenText());
		advance(0);
		// The loading count starts at 10; by 3.5 s four ticks have passed, giving 6, and by 4.5 s
		// the count reaches 5 and turns red.
		assertEquals("10 s", text.getText().toString());
		advance(3500);
		assertEquals("6 s", text.getText().toString());
		assertEquals(Color.WHITE, text.getCurrentTextColor());
		advance(1000);
		assertEquals("5 s", text.getText().toString());
		assertEquals(Color.RED, text.getCurrentTextColor());
		//Warning, then the target closes after closeTime for the countdown to its opening
		advance(5500);
		assertEquals("Attention", tts.getLastSpokenText());
		advance(1000);
		assertEquals("Close target", ShadowToast.getTextOfLatestToast());
		assertEquals(Color.WHITE, text.getCurrentTextColor());
		// 3 s is openTime for serie8s, counted while the target is closed.
		assertEquals("3 s", text.getText().toString());
		advance(3000);
		assertEquals("Open target", ShadowToast.getTextOfLatestToast());
		// 8 s is serieTime, counted while the target is open.
		assertEquals("8 s", text.getText().toString());
		//The beep comes at the first shoot delay
		advance(500);
		assertFalse(beep.isPlaying());
		advance(1000);
		assertEquals("6 s", text.getText().toString());
		assertTrue(beep.isPlaying());
		advance(6500);
		// The serie ends 8 s after the target opened, 22 s after start in all.
		assertEquals("Finish", ShadowToast.getTextOfLatestToast());
		assertEquals("Finish", text.getText().toString());
		assertRunning(match, false);
	}

	@Test
	public void serie3x7sRunsThreePeriodsAtEachStart() {
		Match match = shortMatch(R.id.serie3x7s);
		// A second start after Finish must run the whole serie again.
		for (int start = 1; start <= 2; start++) {
			match.findViewById(R.id.start).performClick();
			// 10 s of loading plus a closeTime of 1 s bring the first Close target; each period
			// then spends 7 s closed and 7 s open.
			advance(11000);
			for (int period = 1; period <= 3; period++) {
				assertEquals("Close target", ShadowToast.getTextOfLatestToast());
				advance(7000);
				assertEquals("Open target", ShadowToast.getTextOfLatestToast());
				advance(7000);
			}
			assertEquals("Finish", ShadowToast.getTextOfLatestToast());
			assertEquals("Finish", ((TextView) match.findViewById(R.id.text)).getText().toString());
		}
	}

	@Test
	public void stopHoldsTheCount() {
		Match match = shortMatch(R.id.serie8s);
		TextView text = match.findViewById(R.id.text);
		//Stop while the load message is spoken keeps the count from starting
		match.findViewById(R.id.start).performClick();
		match.findViewById(R.id.stop).performClick();
		// Stopping before the loading count begins leaves it at its starting 10 s.
		advance(1000);
		assertEquals("10 s", text.getText().toString());
		match.findViewById(R.id.start).performClick();
		advance(5500);
		assertEquals("4 s", text.getText().toString());
		match.findViewById(R.id.stop).performClick();
		advance(10000);
		// The held text stays at 4 s and is white, though a running count at 4 s would be red.
		assertEquals("4 s", text.getText().toString());
		assertEquals(Color.WHITE, text.getCurrentTextColor());
		assertRunning(match, false);
		//Stop after the warning keeps the target from closing
		match.findViewById(R.id.start).performClick();
		advance(10500);
		assertEquals("Attention", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		match.findViewById(R.id.stop).performClick();
		advance(10000);
		// Load is still the latest toast, so no Close target was shown after the stop.
		assertEquals("Load", ShadowToast.getTextOfLatestToast());
		assertRunning(match, false);
	}

	@Test
	public void matchBarsStoreTimes() {
		Match match = match(menu(), R.id.serie20s).get();
		bar(match, R.id.loadingTimeBar).setRating(3);
		assertEquals(30, match.getPrefs(BGShootActivity.LOADING_TIME));
		// In the match the text shows whole seconds, unlike the one-decimal menu toast.
		assertEquals("30 s", ((TextView) match.findViewById(R.id.text)).getText().toString());
		bar(match, R.id.firstShootTimeBar).setRating(4);
		assertEquals(4, match.getPrefs(BGShootActivity.FIRST_SHOOT_TIME));
	}

	@Test
	public void mainMenuButtonGoesBack() {
		ActivityController<Match> controller = match(menu(), R.id.serie10s);
		Match match = controller.get();
		TextView text = match.findViewById(R.id.text);
		bar(match, R.id.loadingTimeBar).setRating(3);
		match.findViewById(R.id.start).performClick();
		advance(5500);
		match.findViewById(R.id.mainMenu).performClick();
		// The main menu button fires an intent back to BGShootActivity and finishes the match.
		Intent back = shadowOf(match).getNextStartedActivity();
		assertEquals(BGShootActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(match.isFinishing());
		//Leaving the match stops the count and releases the speech engine and the sounds
		controller.destroy();
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
		for (MediaPlayer player : players) {
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		}
		advance(30000);
		// 24 s is 30 s minus the six ticks reached by 5.5 s, and it did not move in the 30 s after
		// destroy.
		assertEquals("24 s", text.getText().toString());
		//The menu keeps the loading time set in the match
		BGShootActivity menu = Robolectric.buildActivity(BGShootActivity.class, back).setup().get();
		assertEquals(30, menu.getPrefs(BGShootActivity.LOADING_TIME));
		assertEquals(3, bar(menu, R.id.loadingTimeBar).getRating(), 0);
	}
}
