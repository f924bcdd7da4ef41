// The README's start: Robolectric stands in for the device. It serves a posts folder with the Instagram
// stand-in, launches the app as Android would, puts Instagram in front, copies each link to the clipboard,
// taps the action that is asked for on each post's notification, and prints what the user would see.
// Run with -Dtest=Device (see the README); the README's test command doesn't run it.
package com.ValreMex.instagramDownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.InstagramServer;
import stubs.MediaStoreProvider;

/**
 * Drives the app inside Robolectric. It starts the post server, stores the switchInstant and
 * folderSave properties as settings, registers the media provider, launches MainActivity and its
 * service, and marks Instagram as the foreground process. For each link it sets the clipboard and
 * runs watch, which polls twenty times 100 ms apart and restarts its count on each new
 * notification. It then sends the action named by tap and prints the saved files, any started
 * activity, and whether the service stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {

	final Application app = RuntimeEnvironment.getApplication();
	MainService service;
	Notification last;

	@Test
	public void run() throws Exception {
		HttpsServer server = InstagramServer.start(new File(System.getProperty("posts", "stubs/posts")));
		SharedPreferences.Editor settings = app.getSharedPreferences("com.ValreMex.instagramDownloader", 0).edit();
		if (System.getProperty("switchInstant") != null)
			settings.putBoolean("switchInstant", Boolean.parseBoolean(System.getProperty("switchInstant")));
		if (System.getProperty("folderSave") != null)
			settings.putString("folderSave", System.getProperty("folderSave"));
		settings.commit();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

		Robolectric.setupActivity(MainActivity.class);
		service = Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1).get();
		RunningAppProcessInfo instagram = new RunningAppProcessInfo("com.instagram.android", 1, null);
		instagram.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		RunningAppProcessInfo.class.getField("processState").setInt(instagram, 2);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(instagram));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		watch();

		String tap = System.getProperty("tap");
		for (String link : System.getProperty("links", "").trim().split("\\s+")) {
			System.out.println("copied: " + link);
			((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
					.setPrimaryClip(ClipData.newPlainText("", link));
			watch();
			if (tap == null || last == null || last.actions == null)
				continue;
			for (Notification.Action action : last.actions)
				if (tap.equals(action.title.toString()) && action.actionIntent != null) {
					System.out.println("tapped: " + tap);
					action.actionIntent.send();
					watch();
					break;
				}
			File[] saved = new File(Utils.folder_path).listFiles();
			System.out.println("saved in " + Utils.folder_path + ": " + (saved == null ? "[]" : Arrays.toString(
					Arrays.stream(saved).map(File::getName).sorted().toArray())));
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null)
				System.out.println("activity started: " + started + " " + started.getExtras());
			if (shadowOf(service).isStoppedBySelf()) {
				System.out.println("the service stopped");
				break;
			}
		}
		server.stop(0);
	}

	/** Runs the device until the service has shown nothing new for two seconds, printing what it shows. */
	void watch() throws Exception {
		for (int quiet = 0; quiet < 20; quiet++) {
			shadowOf(Looper.getMainLooper()).idle();
			Notification n = shadowOf(service).getLastForegroundNotification();
			if (n != last && n != null) {
				quiet = 0;
				StringBuilder actions = new StringBuilder();
				for (Notification.Action action : n.actions == null ? new Notification.Action[0] : n.actions)
					actions.append(actions.length() == 0 ? "" : ", ").append(action.title);
				System.out.println("notification: ticker=" + n.tickerText + ", text="
						+ n.extras.getString(Notification.EXTRA_TEXT) + ", actions=[" + actions + "]");
			}
			last = n;
			Thread.sleep(100);
		}
	}
}
