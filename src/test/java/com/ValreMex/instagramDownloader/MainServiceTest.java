package com.ValreMex.instagramDownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

	static final String INSTAGRAM = "com.instagram.android";
	final Application app = RuntimeEnvironment.getApplication();
	Activity launcher;
	Intent started;
	MainService service;

	@Before
	public void startApp() {
		launcher = Robolectric.setupActivity(MainActivity.class);
		started = shadowOf(app).getNextStartedService();
		service = Robolectric.buildService(MainService.class, started)
				.create().startCommand(0, 1).get();
	}

	static RunningAppProcessInfo process(String name, int importance, int state) throws Exception {
		RunningAppProcessInfo info = new RunningAppProcessInfo(name, 1, null);
		info.importance = importance;
		RunningAppProcessInfo.class.getField("processState").setInt(info, state);
		return info;
	}

	void inFront(String name) throws Exception {
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(
				process(name, RunningAppProcessInfo.IMPORTANCE_FOREGROUND, 2)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	Notification shown() {
		return shadowOf(service).getLastForegroundNotification();
	}

	@Test
	public void launcherStartsServiceThatShowsItsNotificationWhileInstagramIsInFront() throws Exception {
		assertEquals(MainService.class.getName(), started.getComponent().getClassName());
		assertTrue(launcher.isFinishing());
		assertNull(shown());

		inFront(INSTAGRAM);
		Notification n = shown();
		assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.notif_text), n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(1, n.actions.length);
		assertEquals(app.getString(R.string.off), n.actions[0].title);

		inFront("com.android.launcher");
		assertNull(shown());
	}

	@Test
	public void isForegroundOnlyForTheTopForegroundProcess() throws Exception {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		am.getRunningAppProcesses(); // the app's own process, not on top
		assertFalse(MainService.isForeground(app, app.getPackageName()));

		shadowOf(am).setProcesses(Arrays.asList(
				process("com.visible", RunningAppProcessInfo.IMPORTANCE_FOREGROUND, 4),
				process("com.cached", RunningAppProcessInfo.IMPORTANCE_CACHED, 2),
				process(INSTAGRAM, RunningAppProcessInfo.IMPORTANCE_FOREGROUND, 2)));
		assertTrue(MainService.isForeground(app, INSTAGRAM));
		assertFalse(MainService.isForeground(app, "com.visible"));
		assertFalse(MainService.isForeground(app, "com.cached"));
	}
}
