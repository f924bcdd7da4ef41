/*
 * Watches the clipboard for Instagram post links while the Instagram app is in the foreground,
 * reads the post page's Open Graph meta tags with Jsoup, and drives a foreground notification that
 * offers to save, share or switch off. onStart registers a receiver for "ACTIVATE" broadcasts and
 * starts a one-second loop; when Instagram comes to the front, the loop shows the notification and
 * installs a clipboard listener. Each new link goes through performAction into getThumbnail or
 * downloadInstant. These fill the shared fields type, mFileName, videoLink and img. Notification
 * actions then broadcast a "req" code that the receiver turns into savePicture, saveVideo, a share
 * or a stop, each acting on whatever post those fields hold at that moment.
 */
package com.ValreMex.instagramDownloader;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager.OnPrimaryClipChangedListener;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.ClipboardManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class MainService extends Service {

	/**
	 * True once the polling loop has called startForeground for the current Instagram session, so
	 * the notification is not rebuilt every second.
	 */
	private boolean notifShown = false;
	/**
	 * Last link acted on; copying the same link again is ignored until this is reset to "" when a
	 * listener is set or cleared.
	 */
	String previousLink = "";
	NotificationCompat.Builder notificationB;
	int currentapiVersion = Build.VERSION.SDK_INT;
	/**
	 * Tracks whether setListener(true) has run, so the listener is added or removed only once per
	 * foreground transition.
	 */
	boolean listenerSet = false;
	PendingIntent saveIntent = null;
	PendingIntent shareIntent = null;
	PendingIntent offIntent = null;
	/**
	 * mFileName, type, videoLink, img and filepath describe the most recent post; the fetch and
	 * save tasks write them from background threads, and the receiver reads whatever they hold
	 * when an action fires.
	 */
	String mFileName = "";
	String type = "picture";
	String videoLink = "";
	Bitmap img;
	String filepath;
	ClipboardManager cManager;
	SharedPreferences prefs;
	OnPrimaryClipChangedListener clipListener;

	/**
	 * Codes carried in the "req" extra and also used as PendingIntent request codes; save, share
	 * and off Intents differ only in extras, so distinct request codes keep them from being merged
	 * into one PendingIntent.
	 */
	private class IntentType {
		final static int NONE = 0;
		final static int SAVE = 1;
		final static int SHARE = 2;
		final static int OFF = 3;
		final static int SAVE_VIDEO = 4;
	}

	private BroadcastReceiver ActionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives NONE, which matches no case, so the broadcast is ignored; the
			// idle notification's content intent, which carries only "empty", ends here.
			int reqCode = intent.getIntExtra("req", IntentType.NONE);

			switch (reqCode) {
			case IntentType.SAVE:
				new savePicture(false).execute();
				break;
			case IntentType.SHARE:
				Intent i = new Intent(Intent.ACTION_SEND);
				// Sharing inserts the current img into MediaStore; a null path means the insert
				// failed and nothing is shared.
				String path = MediaStore.Images.Media.insertImage(
						getContentResolver(), img, "", null);
				if (path == null)
					break;
				Uri screenshotUri = Uri.parse(path);
				i.setType("image/*");
				i.putExtra(Intent.EXTRA_STREAM, screenshotUri);
				// Closing system dialogs collapses the notification shade so the share chooser is
				// visible.
				Intent closeDialog = new Intent(
						Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
				sendBroadcast(closeDialog);
				startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				break;
			case IntentType.OFF:
				// Stores "switch" as false before stopping; onDestroy then removes the receiver,
				// the loop and the listener.
				prefs.edit().putBoolean("switch", false).commit();
				stopSelf();
				break;
			case IntentType.SAVE_VIDEO:
				new saveVideo().execute();
				break;
			}
		}
	};

	private Handler handler = new Handler();
	private Handler clipboardHandler = new Handler();
	/**
	 * Polling fallback used below Honeycomb: reads the text clipboard every 1500 ms and reposts
	 * itself on every run, so only stopClipboardListener ends it.
	 */
	private Runnable clipboardPoll = new Runnable() {
		@Override
		public void run() {
			if (cManager.hasText()) {
				String link = cManager.getText().toString();
				if (link.startsWith("https://instagram.com/")
						|| link.startsWith("https://www.instagram.com/")) {
					if (!link.equals(previousLink)) {
						previousLink = link;
						performAction(link);
					}
				}
			}
			clipboardHandler.postDelayed(clipboardPoll, 1500);
		}
	};

	/**
	 * With "switchInstant" false, getThumbnail shows a notification with Save and Share buttons;
	 * with it true, downloadInstant starts the save as soon as the page is read.
	 */
	private void performAction(String link) {
		if (!prefs.getBoolean("switchInstant", false))
			new getThumbnail().execute(link);
		else
			new downloadInstant().execute(link);
	}

	/**
	 * The first poll runs right away on the caller's thread; later polls come through
	 * clipboardHandler.
	 */
	private void startClipboardListener() {
		clipboardPoll.run();
	}

	private void stopClipboardListener() {
		clipboardHandler.removeCallbacks(clipboardPoll);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Below API 21 this compares the package of the top activity of the most recent task; from API
	 * 21 it compares the process name found by getRunning.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isForeground(Context ctx, String myPackage) {

		if (Build.VERSION.SDK_INT < 21) {

			ActivityManager manager = (ActivityManager) ctx
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager
					.getRunningTasks(1);
			ComponentName componentInfo = runningTaskInfo.get(0).topActivity;

			if (componentInfo.getPackageName().equals(myPackage))
				return true;

		} else {
			if (getRunning(ctx).equals(myPackage))
				return true;
		}
		return false;

	}

	/**
	 * Reads the non-public processState field by reflection, walks processes with foreground
	 * importance, and takes the first whose state is 2. Any exception leaves the result as "".
	 */
	private static String getRunning(Context ctx) {
		RunningAppProcessInfo currentInfo = null;
		String process = "";
		try {
			Field field = RunningAppProcessInfo.class
					.getDeclaredField("processState");
			ActivityManager am = (ActivityManager) ctx
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> appList = am
					.getRunningAppProcesses();
			Iterator<RunningAppProcessInfo> i = appList.iterator();
			while (i.hasNext()) {
				ActivityManager.RunningAppProcessInfo app = i.next();
				if (app.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					continue;
				}
				Integer state = null;
				try {
					state = field.getInt(app);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// process state 2: top activity
				if (state != null
						&& state.intValue() == 2) {
					currentInfo = app;
					break;
				}
			}
			// If no process matched, currentInfo is null, so this access throws; the catch below
			// then returns "", which equals no package name.
			process = currentInfo.processName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return process;
	}

	/**
	 * Honeycomb and later use a clipboard change callback; older versions fall back to polling.
	 * previousLink is reset on both start and stop, so a link copied again after re-entering
	 * Instagram fires again.
	 */
	@SuppressLint("NewApi")
	private void setListener(boolean start) {

		if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			final android.content.ClipboardManager ccManager = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			previousLink = "";

			// A new listener is built on every call, but stop removes only the one stored in
			// clipListener, so start must store the same object it registers.
			OnPrimaryClipChangedListener listener = new OnPrimaryClipChangedListener() {

				public void onPrimaryClipChanged() {
					// FIRST Check that type of data contained in clipboard is
					// TEXT
					if (ccManager.getPrimaryClipDescription().hasMimeType("text/plain")) {
						// Only the first clip item is read; null text becomes "", which fails the
						// prefix check.
						CharSequence text = ccManager.getPrimaryClip().getItemAt(0)
								.getText();
						String link = text == null ? "" : text.toString();
						if (link.startsWith("https://instagram.com/")
								|| link.startsWith("https://www.instagram.com/")) {
							if (!link.equals(previousLink)) {
								previousLink = link;
								performAction(link);
							}
						}
					}
				}
			};
			if (start) {
				clipListener = listener;
				ccManager.addPrimaryClipChangedListener(listener);
			} else if (clipListener != null) {
				ccManager.removePrimaryClipChangedListener(clipListener);
				clipListener = null;
			}
		} else {
			if (start)
				startClipboardListener();
			else
				stopClipboardListener();
		}
	}

	/**
	 * Builds a fresh builder each time because addAction appends, so reusing one would pile up
	 * duplicate buttons; callers add the Off action afterwards when they want it.
	 */
	private void instantiateNotif() {
		notificationB = new NotificationCompat.Builder(getApplicationContext());

		// This content intent carries no "req" extra, so tapping the idle notification reaches the
		// receiver as NONE and does nothing.
		PendingIntent contentIntent = PendingIntent.getBroadcast(
				getApplicationContext(),
				0,
				new Intent("ACTIVATE").putExtra("empty",
						true), 32);
		notificationB.setAutoCancel(false);
		notificationB.setContentTitle(getString(R.string.app_name));
		notificationB.setContentText(getString(R.string.notif_text));
		notificationB.setPriority(Notification.PRIORITY_DEFAULT);
		notificationB.setPriority(Notification.PRIORITY_MIN);
		notificationB.setShowWhen(false);
		notificationB.setSmallIcon(R.drawable.ic_notif);
		notificationB.setLargeIcon(BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_launcher));
		notificationB.setContentIntent(contentIntent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// Only broadcasts from senders holding the named permission are delivered to this
		// receiver.
		registerReceiver(ActionReceiver, new IntentFilter("ACTIVATE"),
				"com.ValreMex.instagramDownloader.ACTIVATE", null);
		// Built once and reused; each rebuilt notification attaches it as the Off button.
		offIntent = PendingIntent.getBroadcast(getApplicationContext(),
				IntentType.OFF,
				new Intent("ACTIVATE").putExtra("req",
						IntentType.OFF), 0);

		// cManager and prefs must be set before task runs, because the clipboard paths and
		// performAction read them.
		cManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		prefs = getSharedPreferences("com.ValreMex.instagramDownloader", MODE_PRIVATE);
		// Defaults to an "instaDown" folder under the public Movies directory unless "folderSave"
		// is set; both picture and video saves write there.
		Utils.folder_path = prefs.getString("folderSave", Environment
				.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_MOVIES).getAbsolutePath()
				+ "/instaDown");
		
		instantiateNotif();
		notificationB.addAction(R.drawable.ic_action_content_clear,
				getString(R.string.off), offIntent);

		// Runs every second on the main thread. Entering Instagram starts the foreground
		// notification and the listener once. Leaving stops both and rebuilds an idle
		// notification, so the next entry does not show the previous post.
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				if (isForeground(getApplicationContext(),
						"com.instagram.android")) {
					if (!notifShown) {
						startForeground(1, notificationB.build());
						notifShown = true;
						// Below Honeycomb the clipboard is cleared, so a link copied before
						// entering Instagram is not picked up by the first poll.
						if (currentapiVersion < android.os.Build.VERSION_CODES.HONEYCOMB) {
							cManager.setText("");
							previousLink = "";
						}
						if (!listenerSet)
							setListener(true);
						listenerSet = true;
					}
				} else {
					stopForeground(true);
					notifShown = false;
					if (listenerSet)
						setListener(false);
					listenerSet = false;
					instantiateNotif();
					notificationB.addAction(R.drawable.ic_action_content_clear,
							getString(R.string.off), offIntent);
				}
				// Reposts in both branches; only removeCallbacksAndMessages in onDestroy ends the
				// loop.
				handler.postDelayed(this, 1000);
			}
		};

		task.run();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(ActionReceiver);
		// Passing null removes every pending post of the one-second task on this handler.
		handler.removeCallbacksAndMessages(null);
		stopForeground(true);
		setListener(false);
		listenerSet = false;
	}

	/**
	 * Performs the same page fetch as getThumbnail, but on success broadcasts a save request at
	 * once instead of offering buttons.
	 */
	private class downloadInstant extends AsyncTask<String, Void, Void> {
		Document doc;
		String title = "NOTHING";

		/**
		 * first() yields null when no tag has that property, so attr throws and doInBackground
		 * abandons the fetch partway, keeping any fields already written.
		 */
		private String getMetaContent(String attr) throws Exception {
			return doc.getElementsByAttributeValue("property", attr).first()
					.attr("content");
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				doc = Jsoup.connect(params[0])
						.userAgent("Mozilla").get();
				// For example, "Name on Instagram: caption" becomes "Name".
				title = getMetaContent("og:title")
						.split(" on Instagram")[0];
				type = getMetaContent("og:type");
				mFileName = params[0].split("instagram.com/")[1]
						.replace("/", "");
				// Any og:type other than "video" is folded into "picture", so later checks compare
				// only with "picture".
				if (!type.equals("video"))
					type = "picture";
				else
					videoLink = getMetaContent("og:video");

				// img is replaced only when every earlier step succeeded; otherwise it still holds
				// the previous post's bitmap, which is why onPostExecute also checks title.
				img = Utils.getBitmapFromURL(getMetaContent("og:image"));

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			instantiateNotif();

			// title still holds its initial value when the fetch or the og:title lookup threw.
			if (title != "NOTHING" && img != null) {
				notificationB.setLargeIcon(Bitmap.createScaledBitmap(img, 120,
						120, false));

				if (type.equals("picture")) {
					
					notificationB.setTicker(getString(R.string.downloading_picture, title));
					notificationB.setContentText(getString(R.string.notif_text_picture, title));
					// The save goes through the service's own receiver, the same path a Save
					// button tap takes.
					getApplicationContext().sendBroadcast(
							new Intent("ACTIVATE").putExtra("req",
									IntentType.SAVE));
				} else {
					notificationB.setTicker(getString(R.string.downloading_video, title));
					notificationB.setContentText(getString(R.string.notif_text_video, title));
					getApplicationContext().sendBroadcast(
							new Intent("ACTIVATE").putExtra("req",
									IntentType.SAVE_VIDEO));
				}
				notificationB.addAction(R.drawable.ic_action_content_clear,
						getString(R.string.off), offIntent);
			} else {
				notificationB.setTicker(getString(R.string.downloadError));
			}

			// Stopping and then starting with id 1 replaces the shown notification with the new
			// one.
			stopForeground(true);
			startForeground(1, notificationB.build());
		}

	}

	/**
	 * Fetches the post the same way as downloadInstant, then shows a notification whose buttons
	 * send SAVE, SHARE or SAVE_VIDEO back to the receiver.
	 */
	private class getThumbnail extends AsyncTask<String, Void, Void> {

		Document doc;
		String title = "NOTHING";

		private String getMetaContent(String attr) throws Exception {
			return doc.getElementsByAttributeValue("property", attr).first()
					.attr("content");
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				doc = Jsoup.connect(params[0])
						.userAgent("Mozilla").get();
				title = getMetaContent("og:title")
						.split(" on Instagram")[0];
				type = getMetaContent("og:type");

				mFileName = params[0].split("instagram.com/")[1]
						.replace("/", "");
				if (!type.equals("video"))
					type = "picture";
				else
					videoLink = getMetaContent("og:video");

				img = Utils.getBitmapFromURL(getMetaContent("og:image"));

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			instantiateNotif();

			if (title != "NOTHING" && img != null) {
				notificationB.setLargeIcon(Bitmap.createScaledBitmap(img, 120,
						120, false));

				if (type.equals("picture")) {
					notificationB.setTicker(getString(R.string.picture_captured, title));
					notificationB.setContentText(getString(R.string.notif_text_picture, title));

					// The request codes SAVE and SHARE keep these two PendingIntents distinct.
					saveIntent = PendingIntent.getBroadcast(
							getApplicationContext(), IntentType.SAVE,
							new Intent("ACTIVATE").putExtra("req",
									IntentType.SAVE),
							0);

					shareIntent = PendingIntent.getBroadcast(
							getApplicationContext(), IntentType.SHARE,
							new Intent("ACTIVATE").putExtra("req",
									IntentType.SHARE),
							0);
					// Tapping the notification body triggers the same save as the Save button.
					notificationB.setContentIntent(saveIntent);

					notificationB.addAction(
							R.drawable.ic_action_file_download,
							getString(R.string.notif_save), saveIntent);
					notificationB.addAction(
							R.drawable.ic_action_social_share,
							getString(R.string.notif_share), shareIntent);
				} else {
					notificationB.setTicker(getString(R.string.video_captured, title));
					notificationB.setContentText(getString(R.string.notif_text_video, title));
					saveIntent = PendingIntent.getBroadcast(
							getApplicationContext(), IntentType.SAVE_VIDEO,
							new Intent("ACTIVATE").putExtra("req",
									IntentType.SAVE_VIDEO),
							0);
					shareIntent = null;

					notificationB.setContentIntent(saveIntent);

					notificationB.addAction(
							R.drawable.ic_action_file_download,
							getString(R.string.notif_save), saveIntent);
					notificationB.addAction(
							R.drawable.ic_action_social_share,
							getString(R.string.notif_share), shareIntent);
				}

				notificationB.addAction(R.drawable.ic_action_content_clear,
						getString(R.string.off), offIntent);
			} else {
				notificationB.setTicker(getString(R.string.downloadError));
			}

			stopForeground(true);
			startForeground(1, notificationB.build());
		}

	}

	/**
	 * Writes img as a JPEG. When cache is false it goes into the save folder under a unique name
	 * and the notification is updated; when cache is true it goes to temp.jpg in the cache
	 * directory with no notification changes.
	 */
	private class savePicture extends AsyncTask<Void, Void, Void> {
		boolean cache;
		boolean error = false;

		public savePicture(boolean cache) {
			this.cache = cache;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!cache && img != null) {
				instantiateNotif();
				notificationB.setLargeIcon(Bitmap.createScaledBitmap(img, 120,
						120, false));
				notificationB.setContentText(getString(R.string.downloading));
				// An indeterminate bar is shown while the bitmap is compressed.
				notificationB.setProgress(0, 0, true);

				stopForeground(true);
				startForeground(1, notificationB.build());
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			File file;

			if (!cache) {
				File dir = new File(Utils.folder_path);
				if (!dir.exists())
					dir.mkdirs();
				// If pABC123.jpg exists, the loop tries pABC123(1).jpg, then pABC123(2).jpg, and
				// so on until a free name is found.
				file = new File(dir, mFileName + ".jpg");
				int count = 0;
				while (file.exists()) {
					count++;
					file = new File(dir, mFileName + "(" + Integer.toString(count) + ").jpg");
				}
			} else {
				file = new File(getApplicationContext().getCacheDir(),
						"temp.jpg");
			}

			// Stored in the shared field so onPostExecute can build the view intent.
			filepath = file.getAbsolutePath();

			try {
				FileOutputStream fOut = new FileOutputStream(file);
				// compress returning false marks the save as failed even though no exception was
				// thrown.
				error = !img.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				fOut.flush();
				fOut.close();
				Utils.galleryAddPic(getApplicationContext(), filepath);
			} catch (Exception e) {
				error = true;
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!cache && error) {
				instantiateNotif();
				notificationB.setTicker(getString(R.string.picture_error));
				notificationB.addAction(R.drawable.ic_action_content_clear,
						getString(R.string.off), offIntent);

				stopForeground(true);
				startForeground(1, notificationB.build());
			} else if (!cache) {
				// On success, the builder from onPreExecute is reused, keeping its large icon;
				// tapping it opens the saved file in a viewer through a file URI.
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("file://" + filepath),
						"image/*");
				
				notificationB
						.setTicker(getString(R.string.picture_downloaded));
				
			
				
				notificationB
						.setContentText(getString(R.string.download_success));
				notificationB.setContentIntent(PendingIntent.getActivity(
						getApplicationContext(), 0, intent, 0));
				// A zero maximum with indeterminate false removes the progress bar.
				notificationB.setProgress(0, 0, false);
				notificationB.addAction(R.drawable.ic_action_content_clear,
						getString(R.string.off), offIntent);

				stopForeground(true);
				startForeground(1, notificationB.build());
			}
		}
	}

	/**
	 * Streams videoLink into mFileName.mp4 in the save folder, publishing percent progress to the
	 * foreground notification.
	 */
	private class saveVideo extends AsyncTask<Void, Integer, Void> {

		boolean error = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			instantiateNotif();

			notificationB.setLargeIcon(Bitmap
					.createScaledBitmap(img, 120, 120, false));

			notificationB.setContentText(getString(R.string.downloading));
			// With a zero maximum no bar is shown until the first onProgressUpdate sets a maximum
			// of 100.
			notificationB.setProgress(0, 0, false);

			stopForeground(true);
			startForeground(1, notificationB.build());
		}

		@Override
		protected Void doInBackground(Void... params) {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(videoLink);
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();

				// A non-200 status sets error, so onPostExecute shows the failure notification.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = true;
				}

				// This is -1 when the server gives no length, so progress is published only when
				// it is positive.
				int fileLength = connection.getContentLength();

				File dir = new File(Utils.folder_path);
				if (!dir.exists())
					dir.mkdirs();

				input = connection.getInputStream();

				// FileOutputStream truncates, so an existing file with this name is overwritten.
				filepath = new File(dir, mFileName + ".mp4").getAbsolutePath();

				output = new FileOutputStream(filepath);

				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// stop when the task is cancelled
					if (isCancelled()) {
						input.close();
						return null;
					}
					total += count;
					// total is a long, so total * 100 cannot overflow; for example, 2,000,000 of
					// 8,000,000 bytes gives 25.
					if (fileLength > 0)
						publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}
			} catch (Exception e) {
				error = true;
			} finally {
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException ignored) {
				}

				if (connection != null)
					connection.disconnect();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Each update reposts the foreground notification with the new percentage.
			notificationB.setProgress(100, values[0], false);
			startForeground(1, notificationB.build());
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// On success, the builder from onPreExecute is reused; on failure, a fresh one
			// replaces it.
			if (!error) {

				Utils.galleryAddPic(getApplicationContext(), filepath);

				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("file://" + filepath),
						"video/mp4");

				notificationB
						.setTicker(getString(R.string.video_downloaded));
				notificationB
						.setContentText(getString(R.string.download_success));
				notificationB.setContentIntent(PendingIntent.getActivity(
						getApplicationContext(), 0, intent, 0));
				notificationB.setProgress(0, 0, false);
				notificationB.addAction(R.drawable.ic_action_content_clear,
						getString(R.string.off), offIntent);
			} else {
				instantiateNotif();
				notificationB.setTicker(getString(R.string.video_error));
				notificationB.addAction(R.drawable.ic_action_content_clear,
						getString(R.string.off), offIntent);
			}

			stopForeground(true);
			startForeground(1, notificationB.build());
		}
	}

}
