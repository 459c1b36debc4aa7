/*
 * Starts the app from its launcher intent on top of freshly bound AudioService and
 * AudioCacheService instances. It lets the main looper run for one simulated second, then prints
 * the toolbar title, every attached playlist row, the now-playing line and the state of the
 * transport controls. Last, it draws the whole window into a bitmap and writes it out as a PNG, so
 * the printed state and the image come from the same moment.
 */
package com.cyrevik.Fares_Abbad;

import static com.cyrevik.Fares_Abbad.AppTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in Robolectric as its launcher would, with the real services behind it, prints
 * what the screen shows and saves a screenshot to target/Audio23501.png. The stand-in server must
 * run first (README). Run: mvn -B test -Dtest=LaunchAudio23501
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchAudio23501
{
	@Test public void launch() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		reset();
		bind(AudioService.class);
		bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
		// setup() takes the activity through create, start, resume and visible. The intent is the
		// one the package manager reports for launching this package, which is how a launcher
		// would start the app.
		Audio23501 screen = Robolectric.buildActivity(Audio23501.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		runStarted();
		// Moves the simulated clock forward one second and runs every main-looper task that falls
		// due in that time, including delayed ones.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View root = screen.getWindow().getDecorView();
		System.out.println("Title: " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Only rows that are currently attached are counted, not the adapter's whole list. Each
		// row must contain all three text views, or the cast chain throws.
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println("Row " + i + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText()
					+ " " + ((TextView) list.getChildAt(i).findViewById(R.id.item_state)).getText()
					+ " " + ((TextView) list.getChildAt(i).findViewById(R.id.item_cache_state)).getText());
		System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
				+ ", time " + ((TextView) screen.findViewById(R.id.time_current)).getText()
				+ " of " + ((TextView) screen.findViewById(R.id.time_total)).getText());
		System.out.println("Play button " + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "shown" : "hidden")
				+ ", pause button " + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "shown" : "hidden")
				+ ", seek bar " + (screen.findViewById(R.id.seekbar).isEnabled() ? "enabled" : "disabled"));
		// Bitmap.createBitmap throws if the decor view has zero width or height, so the window
		// must already be laid out here.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream fails if the target
		// directory does not exist.
		try (FileOutputStream out = new FileOutputStream("target/Audio23501.png"))
		{
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/Audio23501.png");
	}
}
