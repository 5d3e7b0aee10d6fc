/*
 * Runs downloads as a service driven by startService intents: Sender 0 starts a Loader from Title
 * and Link, 1 cancels and 2 pauses or resumes the loader at index Value. Each Loader adds one
 * Download and itself to the two lists under the loaders lock, so both lists share indices, and
 * activities bound through LocalBinder read downloads directly. A Loader's thread streams the link
 * into a file on external storage, resuming with an HTTP Range header from its byte count, and
 * posts a notification when it finishes or fails for good.
 */
package com.renneren.musicjunk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class Engine extends Service {
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Parallel to loaders: index i in both lists refers to the same transfer.
	 */
	ArrayList<Download> downloads;
	ArrayList<Loader> loaders;

	private static final int SERVICE_START = 0;
	private static final int SERVICE_CANCEL = 1;
	private static final int SERVICE_PAUSE = 2;

	NotificationManager manager;
	/**
	 * Next notification id; incremented per notification so earlier ones are not replaced.
	 */
	int n;
	Toast toast;
	Handler handler;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class LocalBinder extends Binder {
        Engine getService() {
			return Engine.this;
        }
    }

	@Override
	public void onCreate() {
		super.onCreate();
		downloads = new ArrayList<Download>();
		loaders = new ArrayList<Loader>();
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		handler = new Handler();
		n = 0;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		switch (intent.getIntExtra("Sender", -1)) {
			case SERVICE_START:
				Loader loader = new Loader(intent.getStringExtra("Title"), intent.getStringExtra("Link"));
				loader.download();
				break;

			case SERVICE_CANCEL:
				// The index is checked against downloads, which stays the same size as loaders.
				if (downloads.size() > intent.getIntExtra("Value", 0)) {
					loaders.get(intent.getIntExtra("Value", 0)).cancel();
				}
				break;

			case SERVICE_PAUSE:
				if (downloads.size() > intent.getIntExtra("Value", 0)) {
					// Other statuses, such as ERROR or CANCELLED, are ignored.
					if (loaders.get(intent.getIntExtra("Value", 0)).status == Loader.DOWNLOADING) {
						loaders.get(intent.getIntExtra("Value", 0)).pause();
					} else {
						if (loaders.get(intent.getIntExtra("Value", 0)).status == Loader.PAUSED) {
							loaders.get(intent.getIntExtra("Value", 0)).resume();
						}
					}
				}
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	void notifyUser(String title, String notify) {
		Notification notification = new Notification(android.R.drawable.stat_sys_download_done, notify, System.currentTimeMillis());
		// Tapping the notification opens Main; FLAG_AUTO_CANCEL then removes it.
		PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(this, Main.class), 0);
		notification.setLatestEventInfo(getApplicationContext(), notify, title, intent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		manager.notify(n++, notification);
	}
	class Loader implements Runnable {

		private static final int BUFFER_SIZE = 1024;
		private static final int ERROR = -1;
		private static final int DOWNLOADING = 0;
		private static final int PAUSED = 1;
		private static final int CANCELLED = 2;

		String title;
		URL url;
		/**
		 * Null until run() first chooses the file; cancel() and error() use it to delete partial
		 * data.
		 */
		File song = null;
		/**
		 * -1 until the first connection reports a content length; it stays -1 when the server
		 * gives none.
		 */
		int size;
		int progress;

		int status;

		public Loader(String title, String link) {
			try {
				// A malformed link leaves url null, so the first run throws and error() reports a
				// critical error.
				url = new URL(link);
			} catch (Exception e) {
			}

			this.title = title;
			this.size = -1;
			this.progress = 0;

			Download download = new Download(title, link);
			synchronized (loaders) {
				downloads.add(download);
				loaders.add(this);
			}
		}

		/**
		 * Each call starts a new thread; resume() and network retries use it to continue from
		 * progress.
		 */
		public void download() {
			this.status = DOWNLOADING;
			Thread thread = new Thread(this, "Download Thread");
			thread.start();
		}

		public void pause() {
			// Only flags the change. The running thread's loop notices it after its current read,
			// closes the file and keeps the entry and the partial data.
			this.status = PAUSED;
		}

		public void resume() {
			download();
		}

		/**
		 * A paused loader whose file is open has no thread left to clean up, so cleanup happens
		 * here. Otherwise run() sees CANCELLED and cleans up in its finally block.
		 */
		public void cancel() {
			if (status == PAUSED && song != null) {
				song.delete();
				remove();
			} else {
				status = CANCELLED;
			}
		}

		/**
		 * Drops the nine characters below and cuts names longer than 40 characters to 37. run()
		 * and the media-scan URI both call it, so they name the same file.
		 */
		public String clear(String name) {
			String tmp;

			tmp = name.replace("<", "");
			tmp = tmp.replace(">", "");
			tmp = tmp.replace("?", "");
			tmp = tmp.replace("\"", "");
			tmp = tmp.replace("\\", "");
			tmp = tmp.replace("/", "");
			tmp = tmp.replace(":", "");
			tmp = tmp.replace("*", "");
			tmp = tmp.replace("|", "");

			if (tmp.length() > 40) {
				tmp = tmp.substring(0, 37);
			}
			return tmp;
		}

		public void error(String ec) {
			this.status = ERROR;
			String notify = null;
			boolean critical = true;

			// Network failures are retried by starting a new thread from the current progress; the
			// entry and file stay.
			if (ec.contains("SocketException") || ec.contains("SocketTimeoutException") || ec.contains("UnknownHost") || ec.contains("ConnectException")) {
				download();
				critical = false;
			} else {
				// Matched exactly, because run() passes this resource string itself when storage
				// is not writable.
				if (getString(R.string.cant_write_sd).equals(ec)) {
					notify = ec;
				} else if (ec.contains("No space left on device")) {
						notify = getString(R.string.no_space_left);
				} else if (ec.contains("FileNotFoundException: http")) {
						notify = getString(R.string.link_expired);
				} else {
						notify = getString(R.string.critical_error);
				}
			}
			if (critical) {
				remove();
				// song may still be null if the failure came before the file was chosen.
				try {
					song.delete();
				} catch (Exception e) {
				}
				notifyUser(title, notify);
			}
		}

		/**
		 * Removes this loader's entries from both lists. The index is found and used under the lock
		 * of loaders, which guards both lists across the download threads.
		 */
		private void remove() {
			synchronized (loaders) {
				int num = loaders.indexOf(this);
				if (loaders.size() > num) {
					loaders.remove(num);
				}
				if (downloads.size() > num) {
					downloads.remove(num);
				}
			}
		}

		@Override
		synchronized public void run() {
			int byteRead;
			RandomAccessFile file = null;
			InputStream stream = null;
			HttpURLConnection conn;

			// A resume while an earlier thread of this loader still runs starts a thread that
			// waits for this monitor; once the earlier one has finished the download, it has
			// nothing left to do.
			synchronized (loaders) {
				if (!loaders.contains(this)) return;
			}
			File root = Environment.getExternalStorageDirectory();
			if (root.canWrite()){
				try {
					// Sleeps with the monitor held, so a second thread of this loader waits.
					Thread.sleep(2000);

					conn = (HttpURLConnection) this.url.openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					// Asks for the bytes from progress onward, so a resumed run gets only the
					// rest, for example "bytes=5120-" after 5 KB.
					conn.setRequestProperty("Range", "bytes=" + this.progress + "-");
					conn.connect();

					// Set only on the first connection, since later ranged replies report just the
					// remaining length.
					if (size == -1) {
						this.size = conn.getContentLength();
					}

					// Publishes the size into the Download at this loader's index.
					synchronized (loaders) { downloads.get(loaders.indexOf(this)).Size = this.size; }

					File folder = new File(root, "Music Junk");
					if (!folder.exists()) {
						folder.mkdir();
					}
					song = new File(folder, clear(this.title) + ".mp3");
					try {
						file = new RandomAccessFile(song, "rw");
					} catch (FileNotFoundException e) {
						// If the cleaned title cannot be opened, falls back to "unknown"; title
						// changes too, so the scan URI built later names the same file.
						this.title = "unknown";
						song = new File(folder, this.title + ".mp3");
						file = new RandomAccessFile(song, "rw");
					}

					// Writes resumed data at the offset where the previous run stopped.
					file.seek(this.progress);
					stream = conn.getInputStream();
					// Exits when pause() or cancel() changes status, or at the end of the stream.
					while (this.status == DOWNLOADING) {
						byte buffer[] = new byte[BUFFER_SIZE];
						if ((byteRead = stream.read(buffer)) == -1) {
							// Without a content length the end of the stream is the size.
							if (this.size == -1) this.size = this.progress;
							break;
						}
						file.write(buffer, 0, byteRead);
						this.progress += byteRead;
						synchronized (loaders) {
							if (loaders.size() > loaders.indexOf(this)) {
								downloads.get(loaders.indexOf(this)).Progress = this.progress;
							}
						}
					}
				} catch (Exception e) {
					error(e.toString());
				} finally {
					try {
						file.close();
					} catch (Exception e) {
					}
					try {
						stream.close();
					} catch (Exception e) {
					}
					// Counts as finished only if still downloading and every byte arrived. A
					// network retry leaves status DOWNLOADING with bytes missing, so this run does
					// nothing and the new thread carries on.
					if (this.status == DOWNLOADING) {
						if (this.size == this.progress) {
							remove();
							// Asks the media scanner to index the finished file.
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/Music Junk/" + clear(title) + ".mp3")));
							notifyUser(title, getString(R.string.complete));
						}
					} else {
						// PAUSED falls through with the entry and file kept for a later resume;
						// CANCELLED deletes both.
						if (this.status == CANCELLED) {
							remove();
							try {
								song.delete();
							} catch (Exception e) {}
						}
					}
				}
			} else {
				error(getString(R.string.cant_write_sd));
			}
		}
	}
}
