package com.ValreMex.instagramDownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.SpannableString;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import stubs.InstagramServer;
import stubs.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

	/**
	 * Process name that inFront and preview put on top so the service shows its notification.
	 */
	static final String INSTAGRAM = "com.instagram.android";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Preference file the service uses: "switch" is checked after Off, and "switchInstant" turns
	 * on instant saving.
	 */
	final SharedPreferences prefs = app.getSharedPreferences("com.ValreMex.instagramDownloader", 0);
	static File posts;
	static HttpsServer server;
	Activity launcher;
	Intent started;
	ServiceController<MainService> controller;
	MainService service;

	/**
	 * Copies the fixture posts into a fresh temp folder so a test can add and delete post files
	 * without touching stubs/posts; the one server serves that copy to every test.
	 */
	@BeforeClass
	public static void serve() throws Exception {
		posts = Files.createTempDirectory("posts").toFile();
		for (File post : new File("stubs/posts").listFiles())
			Files.copy(post.toPath(), new File(posts, post.getName()).toPath());
		server = InstagramServer.start(posts);
	}

	@AfterClass
	public static void stopServing() {
		server.stop(0);
	}

	@Before
	public void startApp() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		launcher = Robolectric.setupActivity(MainActivity.class);
		// Robolectric only records services that an activity starts, so the test takes that intent
		// and runs the service itself through onCreate and onStartCommand (flags 0, start id 1).
		started = shadowOf(app).getNextStartedService();
		controller = Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);
		service = controller.get();
	}

	static RunningAppProcessInfo process(String name, int importance, int state) throws Exception {
		RunningAppProcessInfo info = new RunningAppProcessInfo(name, 1, null);
		info.importance = importance;
		// processState is set by reflection; with FOREGROUND importance, state 2 counts as in
		// front and 4 does not.
		RunningAppProcessInfo.class.getField("processState").setInt(info, state);
		return info;
	}

	void inFront(String name) throws Exception {
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(
				process(name, RunningAppProcessInfo.IMPORTANCE_FOREGROUND, 2)));
		// Advancing the main looper's clock by 1.1 s runs the service work scheduled within that
		// time, so the service sees the new process list before the caller checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	/**
	 * Null while the service is out of the foreground, for example after another app comes in
	 * front.
	 */
	Notification shown() {
		return shadowOf(service).getLastForegroundNotification();
	}

	static String link(String post) {
		return "https://www.instagram.com/p/" + post + "/";
	}

	void copy(CharSequence text) {
		copy(ClipData.newPlainText("", text));
	}

	void copy(ClipData clip) {
		((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
	}

	/** Runs the main looper while the service's tasks work, until the condition holds (or 1 s for null). */
	void await(BooleanSupplier condition) throws Exception {
		// Each 100 ms sleep gives background downloads real time; 150 rounds cap the wait near 15
		// s, and a null condition returns after ten sleeps.
		for (int i = 0; i < 150; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition == null ? i == 10 : condition.getAsBoolean())
				return;
			Thread.sleep(100);
		}
		fail("timed out");
	}

	Notification awaitTicker(int id, Object... title) throws Exception {
		// Formats the resource with the arguments, e.g. picture_captured with "alice", and waits
		// until the ticker equals it exactly, so an earlier notification with another ticker is
		// not taken.
		String ticker = app.getString(id, title);
		await(() -> shown() != null && shown().tickerText != null && ticker.equals(shown().tickerText.toString()));
		return shown();
	}

	Notification preview(String link, int ticker, String author) throws Exception {
		// Instagram goes in front before the copy, the state in which the service shows its
		// notification.
		inFront(INSTAGRAM);
		copy(link);
		return awaitTicker(ticker, author);
	}

	static String text(Notification n) {
		return n.extras.getString(Notification.EXTRA_TEXT);
	}

	static List<String> titles(Notification n) {
		// Titles keep the action order; the tests rely on Save, Share and Off sitting at indexes
		// 0, 1 and 2.
		List<String> titles = new ArrayList<>();
		for (Notification.Action action : n.actions)
			titles.add(action.title.toString());
		return titles;
	}

	static File saved(String name) {
		return new File(Utils.folder_path, name);
	}

	static void assertJpeg(File file) throws Exception {
		// Decoding the file and checking the fixture's 32-pixel width shows that a whole image was
		// written.
		assertEquals(32, ImageIO.read(file).getWidth());
	}

	@Test
	public void launcherStartsServiceThatShowsItsNotificationWhileInstagramIsInFront() throws Exception {
		assertEquals(MainService.class.getName(), started.getComponent().getClassName());
		assertTrue(launcher.isFinishing());
		assertNull(shown());

		inFront(INSTAGRAM);
		Notification n = shown();
		assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.notif_text), text(n));
		// With no post previewed, Off is the only action.
		assertEquals(1, n.actions.length);
		assertEquals(app.getString(R.string.off), n.actions[0].title);

		inFront("com.android.launcher");
		assertNull(shown());
	}

	@Test
	public void isForegroundOnlyForTheTopForegroundProcess() throws Exception {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// only the app's own process runs, and it is not on top
		assertFalse(MainService.isForeground(app, app.getPackageName()));

		shadowOf(am).setProcesses(Arrays.asList(
				process("com.visible", RunningAppProcessInfo.IMPORTANCE_FOREGROUND, 4),
				process("com.cached", RunningAppProcessInfo.IMPORTANCE_CACHED, 2),
				process(INSTAGRAM, RunningAppProcessInfo.IMPORTANCE_FOREGROUND, 2)));
		// Only Instagram passes: com.visible has state 4 and com.cached has cached importance,
		// though each lacks just one of the two conditions.
		assertTrue(MainService.isForeground(app, INSTAGRAM));
		assertFalse(MainService.isForeground(app, "com.visible"));
		assertFalse(MainService.isForeground(app, "com.cached"));
	}

	@Test
	public void copiedPostLinkIsPreviewedWithItsActions() throws Exception {
		Notification n = preview(link("picture1"), R.string.picture_captured, "alice");
		assertEquals(app.getString(R.string.notif_text_picture, "alice"), text(n));
		assertEquals(Arrays.asList("Save", "Share", "Off"), titles(n));

		n = preview(link("video1"), R.string.video_captured, "bob");
		assertEquals(app.getString(R.string.notif_text_video, "bob"), text(n));
		assertEquals(Arrays.asList("Save", "Share", "Off"), titles(n));
	}

	@Test
	public void unknownPostsOtherTextAndRepeatedLinksAreHandled() throws Exception {
		// An unknown post gives the downloadError ticker.
		Notification n = preview(link("nosuchpost"), R.string.downloadError, null);
		copy("https://example.com/p/picture1/");
		copy("picture1");
		copy(new SpannableString("picture1"));
		copy(new ClipData("", new String[] { "text/plain" }, new ClipData.Item(Uri.parse("content://media/1"))));
		await(null);
		assertSame(n, shown());

		n = preview(link("picture1"), R.string.picture_captured, "alice");
		// Copying the link that is already previewed must not replace the notification.
		copy(link("picture1"));
		await(null);
		assertSame(n, shown());
	}

	@Test
	public void savePictureWritesNumberedJpegsAndAnnouncesThem() throws Exception {
		Notification preview = preview(link("picture1"), R.string.picture_captured, "alice");
		// actions[0] is Save, and sending its PendingIntent is what a tap does.
		preview.actions[0].actionIntent.send();
		Notification n = awaitTicker(R.string.picture_downloaded);
		assertEquals(app.getString(R.string.download_success), text(n));
		// Saved pictures are named "p" plus the post id plus ".jpg", so picture1 becomes
		// ppicture1.jpg.
		File file = saved("ppicture1.jpg");
		assertJpeg(file);
		// The result notification opens the saved file, and the last broadcast asks the media
		// scanner to index that same file.
		assertEquals(Uri.fromFile(file), shadowOf(n.contentIntent).getSavedIntent().getData());
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		Intent scan = broadcasts.get(broadcasts.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(file), scan.getData());

		preview.actions[0].actionIntent.send();
		awaitTicker(R.string.picture_downloaded);
		// A second save of the same post keeps the first file and adds "(1)" before the extension.
		assertJpeg(saved("ppicture1(1).jpg"));

		// With the save folder pointing at an existing file, the next save fails and shows
		// picture_error.
		Utils.folder_path = saved("ppicture1.jpg").getPath();
		preview.actions[0].actionIntent.send();
		awaitTicker(R.string.picture_error);
	}

	@Test
	public void shareSendsThePictureThroughTheMediaStore() throws Exception {
		Notification preview = preview(link("picture1"), R.string.picture_captured, "alice");
		// actions[1] is Share: the picture goes into the media store and an ACTION_SEND activity
		// receives its content URI.
		preview.actions[1].actionIntent.send();
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("media", stream.getAuthority());
		assertEquals(32, ImageIO.read(app.getContentResolver().openInputStream(stream)).getWidth());

		// the media store refuses the picture
		ShadowContentResolver.registerProviderInternal("media", null);
		// After the failed insert no activity may be started, checked once the usual second has
		// passed.
		preview.actions[1].actionIntent.send();
		await(null);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void saveVideoDownloadsItOrSaysItCannot() throws Exception {
		preview(link("video1"), R.string.video_captured, "bob").actions[0].actionIntent.send();
		// The saved video must match the served mp4 byte for byte.
		awaitTicker(R.string.video_downloaded);
		assertArrayEquals(Files.readAllBytes(new File(posts, "video1.mp4").toPath()),
				Files.readAllBytes(saved("pvideo1.mp4").toPath()));

		// Post "gone" copies video1's files so its page still offers a video; its mp4 is deleted
		// after the preview, so Save gets a 404.
		for (String end : new String[] { ".jpg", ".txt", ".mp4" })
			Files.copy(new File(posts, "video1" + end).toPath(), new File(posts, "gone" + end).toPath());
		Notification n = preview(link("gone"), R.string.video_captured, "bob");
		new File(posts, "gone.mp4").delete();
		n.actions[0].actionIntent.send();
		awaitTicker(R.string.video_error);
		// A failed download leaves no pgone.mp4 behind.
		assertFalse(saved("pgone.mp4").exists());
	}

	@Test
	public void instantModeSavesCopiedLinksAtOnce() throws Exception {
		// With switchInstant on, a copied link is saved without preview or tap, for pictures and
		// videos alike.
		prefs.edit().putBoolean("switchInstant", true).commit();
		inFront(INSTAGRAM);
		copy(link("picture1"));
		awaitTicker(R.string.picture_downloaded);
		assertJpeg(saved("ppicture1.jpg"));

		copy(link("video1"));
		awaitTicker(R.string.video_downloaded);
		assertTrue(saved("pvideo1.mp4").isFile());
	}

	@Test
	public void linkWithoutWwwIsSavedUnderTheSameName() throws Exception {
		// Without www the link is still taken, and the file name comes only from the post id.
		preview("https://instagram.com/p/picture1/", R.string.picture_captured, "alice")
				.actions[0].actionIntent.send();
		awaitTicker(R.string.picture_downloaded);
		assertJpeg(saved("ppicture1.jpg"));
	}

	@Test
	public void offStoresTheSwitchAndStopsTheService() throws Exception {
		inFront(INSTAGRAM);
		PackageInfo other = new PackageInfo();
		other.packageName = "com.other";
		shadowOf(app.getPackageManager()).installPackage(other);
		// An ACTIVATE broadcast with req 3 sent from another installed package must leave the
		// service running.
		app.createPackageContext("com.other", 0).sendBroadcast(new Intent("ACTIVATE").putExtra("req", 3));
		await(null);
		assertFalse(shadowOf(service).isStoppedBySelf());

		// With nothing previewed, actions[0] is Off: it stores "switch" as false and stops the
		// service.
		shown().actions[0].actionIntent.send();
		await(null);
		assertFalse(prefs.getBoolean("switch", true));
		assertTrue(shadowOf(service).isStoppedBySelf());
		controller.destroy();
		// Destroying the service must unregister every receiver it registered.
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());

		// Once stopped, neither a copied link nor Instagram coming back in front shows a
		// notification.
		copy(link("picture1"));
		inFront("com.android.launcher");
		inFront(INSTAGRAM);
		await(null);
		assertNull(shown());
	}
}
