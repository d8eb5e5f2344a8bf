/*
 * Drives the snow wallpaper engine under Robolectric through WallpaperHost, which starts it, feeds
 * it sensor events and advances the main looper. Each test then checks the 480x800 frame bitmap
 * and the engine's private fields, which it reads by reflection. Time passes only through
 * host.run, so frame counts are multiples of FRAME. Preferences are written to the same named file
 * the engine reads, either directly or through the settings screen.
 */
package com.belvidor.android.snowpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SnowPaperTest {

	/**
	 * Matches the host's drawing interval, so run(n * FRAME) advances exactly n frames.
	 */
	private static final int FRAME = 20;
	/**
	 * Thirty seconds of looper time, which the settle test shows is enough for visible snow to
	 * reach mSnowSettled.
	 */
	private static final int SETTLE = 30_000;

	private final WallpaperHost host = new WallpaperHost();

	/**
	 * This is the same file SnowPaperSettings writes to, so a value put here reaches the engine
	 * just as a choice made on the settings screen would.
	 */
	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(SnowPaper.PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns the live field, unchecked, so the caller must state the right type, e.g.
	 * this.<Integer>field("mResetting").
	 */
	private <T> T field(String name) {
		return ReflectionHelpers.getField(host.engine, name);
	}

	/**
	 * Matches whole ARGB values, so alpha must match too.
	 */
	private long count(int color) {
		int[] pixels = new int[host.frame.getWidth() * host.frame.getHeight()];
		host.frame.getPixels(pixels, 0, host.frame.getWidth(), 0, 0, host.frame.getWidth(), host.frame.getHeight());
		return Arrays.stream(pixels).filter(p -> p == color).count();
	}

	private int[][] positions() {
		// Clones each position pair, so flakes moved in place by later frames leave this snapshot
		// unchanged, unlike the live arrays field() returns.
		return Arrays.stream(this.<int[][]>field("mFlakesPos")).map(int[]::clone).toArray(int[][]::new);
	}

	/** Whether most of the frame shows this drawable's placeholder colour. */
	private boolean shows(int drawable) {
		int color = BitmapFactory.decodeResource(host.service.getResources(), drawable).getPixel(0, 0);
		// More than half of 480x800 means over 192,000 pixels of that colour.
		return count(color) > host.frame.getWidth() * host.frame.getHeight() / 2;
	}

	private void accelerometer(float x, float y) {
		// Delivers the event to every registered listener; z is always 0, so only x and y vary.
		host.sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(host.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] {x, y, 0}).build());
	}

	/** Starts the engine and runs its drop-in to the end: 2 frames at start, then 23 more. */
	private void startFalling() {
		host.start();
		// The drop-in test shows mResetting still positive after 22 frames, so 23 is the first
		// count at which the drop-in has ended.
		host.run(23 * FRAME);
	}

	/** Runs one frame and checks that each loose flake with index 10 mod 20, away from the edges, moved by dx, dy. */
	private void assertFlakesMove(int dx, int dy) {
		int[][] before = positions();
		host.run(FRAME);
		int[][] after = field("mFlakesPos");
		boolean[] stuck = field("mFlakeStuck");
		// Samples indices 10, 30, 50 and so on, skipping stuck flakes and those at x <= -20 or y
		// >= 790, near the left edge and the 800-pixel bottom.
		int[] checked = IntStream.iterate(10, i -> i < before.length, i -> i + 20)
				.filter(i -> !stuck[i] && before[i][0] > -20 && before[i][1] < 790).toArray();
		// Keeps the check from passing with nothing tested if every sampled flake is filtered out.
		assertTrue(checked.length > 0);
		for (int i : checked) {
			assertArrayEquals(new int[] {before[i][0] + dx, before[i][1] + dy}, after[i]);
		}
	}

	@Test
	public void startAppliesTheStoredChoiceAndListensToTheAccelerometer() {
		// Committed before start, so the engine finds the choice on its first load.
		prefs().edit().putString("snow_background", "bigben_800x960").commit();
		host.start();
		assertTrue(host.engine instanceof SnowPaper.CubeEngine);
		assertTrue(host.sensors().hasListener((SensorEventListener) host.engine));
		assertTrue(shows(R.drawable.bigben_800x960));
	}

	@Test
	public void snowDropsInFallsAndSettlesWhileVisibleAndStopsWhenHidden() {
		host.start();
		host.run(22 * FRAME);
		// After 22 frames the drop-in is still running.
		assertTrue(this.<Integer>field("mResetting") > 0);
		host.run(FRAME);
		assertTrue(count(Color.WHITE) > 0);
		// Untilted, loose flakes fall one pixel per frame with no sideways drift.
		assertFlakesMove(0, 1);

		host.engine.onVisibilityChanged(false);
		int[][] hidden = positions();
		// While hidden, no frames run, so 30 seconds leave every position untouched.
		host.run(SETTLE);
		assertArrayEquals(hidden, field("mFlakesPos"));

		host.engine.onVisibilityChanged(true);
		host.run(SETTLE);
		assertTrue(this.<Boolean>field("mSnowSettled"));
	}

	@Test
	public void newSurfaceSizeRescattersOnlySettledSnow() {
		startFalling();
		// A size change while snow is still falling does not restart the drop-in.
		host.engine.onSurfaceChanged(host.engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 480, 600);
		assertTrue(this.<Integer>field("mResetting") <= 0);
		host.run(SETTLE);
		host.engine.onSurfaceChanged(host.engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 480, 600);
		assertTrue(this.<Integer>field("mResetting") > 0);
		// Once the snow has settled, the same change restarts it, and every flake begins above y
		// 450 (600 - 150).
		assertTrue(Arrays.stream(this.<int[][]>field("mFlakesPos")).allMatch(p -> p[1] < 600 - 150));
	}

	@Test
	public void destroyUnregistersListenersAndStopsTheLoop() {
		host.start();
		host.engine.onDestroy();
		assertFalse(host.sensors().hasListener((SensorEventListener) host.engine));
		prefs().edit().putString("snow_background", "bigben_800x960").commit();
		// With listeners gone and the loop stopped, a new choice and 30 seconds load no
		// background.
		host.run(SETTLE);
		assertNull(field("mBackgroundImage"));
		assertEquals(0, (int) this.<Integer>field("mBGFadeInStage"));
	}

	@Test
	public void choiceOnTheSettingsScreenShowsThatPicture() {
		host.start();
		PreferenceActivity settings = Robolectric.buildActivity(SnowPaperSettings.class).setup().get();
		((ListPreference) settings.findPreference("snow_background")).setValue("bigben_800x960");
		host.run(FRAME);
		assertTrue(shows(R.drawable.bigben_800x960));
	}

	@Test
	public void nameThatIsNoDrawableFallsBackToBuckinghamPalace() {
		host.start();
		// No drawable has this name.
		prefs().edit().putString("snow_background", "no_such_picture").commit();
		host.run(FRAME);
		assertTrue(shows(R.drawable.buckingham_palace_800x960));
	}

	@Test
	public void randomFadesAPictureInOver51FramesAndPicksAgainAfter30Minutes() {
		host.start();
		int[] pictures = field("allBGs");
		// With no stored choice, no picture from allBGs covers the frame after 50 frames, and one
		// does at frame 51.
		host.run(50 * FRAME);
		assertFalse(Arrays.stream(pictures).anyMatch(this::shows));
		host.run(FRAME);
		assertTrue(Arrays.stream(pictures).anyMatch(this::shows));

		host.run(FRAME);
		// One frame later the fade has finished, shown by stage -1.
		assertEquals(-1, (int) this.<Integer>field("mBGFadeInStage"));
		// Backdating the last pick by 1,800,001 ms, just past 30 minutes, makes the next frame
		// start a new fade at stage 0.
		ReflectionHelpers.setField(host.engine, "mRandomBGLastUpdate", System.currentTimeMillis() - 30 * 60 * 1000 - 1);
		host.run(FRAME);
		assertEquals(0, (int) this.<Integer>field("mBGFadeInStage"));
	}

	@Test
	public void touchKnocksOneStuckFlakeNearItToTheBottom() {
		startFalling();
		host.run(SETTLE);
		boolean[] stuck = field("mFlakeStuck");
		int[][] pos = field("mFlakesPos");
		// a stuck flake with another stuck one within 50 pixels: the touch knocks only one of them
		int k = IntStream.range(0, stuck.length).filter(i -> stuck[i] && IntStream.range(0, stuck.length).anyMatch(
				j -> j != i && stuck[j] && Math.abs(pos[j][0] - pos[i][0]) < 50 && Math.abs(pos[j][1] - pos[i][1]) < 50))
				.findFirst().getAsInt();
		float x = pos[k][0], y = pos[k][1];
		boolean[] before = stuck.clone();
		// The touch lands exactly on flake k, and stuck and pos are live arrays, so they reflect
		// the frame that follows.
		host.engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		host.run(FRAME);
		int[] knocked = IntStream.range(0, stuck.length).filter(i -> before[i] && !stuck[i]).toArray();
		assertEquals(1, knocked.length);
		// The knocked flake rests on the bottom row of the 800-pixel frame, within 50 pixels
		// sideways of the touch.
		assertEquals(800, pos[knocked[0]][1]);
		assertTrue(Math.abs(x - pos[knocked[0]][0]) < 50);
	}

	@Test
	public void threeAlternatingSwingsRescatterTheSnowKeepingOldHeights() {
		startFalling();
		int[][] old = field("mFlakesPos");
		accelerometer(5, 9.8f);
		accelerometer(-5, 9.8f);
		accelerometer(5, 9.8f);
		assertEquals(1000, (int) this.<Integer>field("mResetting"));
		// assertSame shows the engine keeps the array it was using, not a copy.
		assertSame(old, field("mPreResetFlakes"));
	}

	@Test
	public void swingsThatDoNotAlternateOrComeDuringTheDropInAreIgnored() {
		host.start();
		// These two readings come during the drop-in and do not count toward a swing.
		accelerometer(5, 9.8f);
		accelerometer(-5, 9.8f);
		host.run(23 * FRAME);
		accelerometer(5, 9.8f);
		accelerometer(5, 9.8f);
		accelerometer(-5, 9.8f);
		// After the repeated 5, only 5, -5 alternates, so no reset yet.
		assertTrue(this.<Integer>field("mResetting") <= 0);
		accelerometer(5, 9.8f);
		// This fourth reading completes 5, -5, 5.
		assertEquals(1000, (int) this.<Integer>field("mResetting"));
	}

	@Test
	public void tiltSteersTheFlakesSidewaysAndUpwards() {
		startFalling();
		// With gravity reversed on y and x at 7, loose flakes move 5 left and 2 up each frame.
		accelerometer(7, -9.8f);
		assertFlakesMove(-5, -2);
	}

	@Test
	public void scrollingMovesTheBackgroundDropsStuckFlakesAndRescattersSettledSnow() {
		startFalling();
		host.run(SETTLE);
		boolean[] stuck = field("mFlakeStuck");
		assertEquals(0, count(Color.BLACK));
		host.engine.onOffsetsChanged(0, 0, 0.5f, 0, 100, 0);
		// The frame is redrawn inside the call, with no run. A 100-pixel shift of an 800-row frame
		// exposes at most 80,000 pixels, and over 60,000 of them must be black.
		assertTrue(count(Color.BLACK) > 60_000);
		// stuck is the live array, so this sees the state after scrolling.
		for (boolean s : stuck) {
			assertFalse(s);
		}
		assertEquals(1000, (int) this.<Integer>field("mResetting"));
	}
}
