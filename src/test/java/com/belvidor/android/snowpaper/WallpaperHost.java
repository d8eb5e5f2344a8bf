package com.belvidor.android.snowpaper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;

import com.android.internal.view.BaseSurfaceHolder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for Android's wallpaper host, which Robolectric does not have: it creates SnowPaper as
 * the host does, hands its engine a surface that draws into a Bitmap, shows it and runs its frames.
 * Run alone it saves a frame: mvn test -Dtest=WallpaperHost -Dframe.out=snow.png
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {

	final Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
	SnowPaper service;
	WallpaperService.Engine engine;
	SensorManager sensorManager;

	/** Creates the service and its engine, gives the engine a surface and shows it. */
	void start() {
		service = Robolectric.setupService(SnowPaper.class);
		sensorManager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		engine = service.onCreateEngine();
		BaseSurfaceHolder holder = (BaseSurfaceHolder) engine.getSurfaceHolder();
		holder.mSurface = new Surface() {
			@Override
			public Canvas lockCanvas(Rect dirty) {
				return new Canvas(frame);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
			}
		};
		holder.setSurfaceFrameSize(frame.getWidth(), frame.getHeight());
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, frame.getWidth(), frame.getHeight());
		engine.onVisibilityChanged(true);
	}

	ShadowSensorManager sensors() {
		return shadowOf(sensorManager);
	}

	/** Lets the main looper run for this long, drawing a frame every 20 ms while the engine is visible. */
	void run(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void saveFrame() throws IOException {
		start();
		run(3000);
		try (FileOutputStream out = new FileOutputStream(System.getProperty("frame.out", "snow.png"))) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
