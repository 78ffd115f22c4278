/*
 * Lists a device directory, starting from external storage, in a multi-select list. From here the
 * user can move back, forward and up, mark entries, and upload the marked ones over FTP into the
 * remote current directory; local rename, delete, mkdir, open, share and properties are also
 * offered. Every move goes through displayFiles, which canonicalises the target, refills and sorts
 * the adapter, records history in cursor and scroll offsets in scrollPositions, then calls
 * updateButtons. Uploads and deletes run on background threads and report back by posting to the
 * inherited handler, so the UI is only touched on the main thread. onCreate must run first, since
 * it creates the views and adapter the other methods use.
 */
package com.zennorel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennorel.ftp.FtpTransferInitiationException;
import com.zennorel.utils.Pair;
import com.zennorel.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTPFile;

public class LocalFileChooser extends AbstractFileChooser<File>
{
	/**
	 * Keys are lowercase extensions with their leading dot, such as ".mp3", filled once in the
	 * static block, so a lookup only hits when the caller forms the key the same way.
	 */
	public static Map<String, Integer> TYPE_ICON;
	/**
	 * The canonical external storage root captured at class load; onCreate falls back to it when
	 * the intent gives no usable start directory, and later changes to CURRENT_DIR do not alter
	 * it.
	 */
	private static final File SD_CARD;
	/**
	 * Static, so every instance shares it. It is the directory currently listed and the local
	 * parent the upload thread passes for top-level entries.
	 */
	public static File CURRENT_DIR = Environment.getExternalStorageDirectory();
	
	static {
		// Canonicalising here makes SD_CARD comparable with the canonical paths displayFiles
		// stores in cursor; if it throws, the raw path is kept.
		try{
			CURRENT_DIR = CURRENT_DIR.getCanonicalFile(); 
		} catch (Throwable e){ }
		SD_CARD = CURRENT_DIR;
		
		TYPE_ICON = new HashMap<String, Integer>();
		// Text.
		TYPE_ICON.put(".txt",  R.drawable.mime_txt); 
		TYPE_ICON.put(".csv",  R.drawable.mime_txt);
		TYPE_ICON.put(".htm",  R.drawable.mime_txt);
		TYPE_ICON.put(".html", R.drawable.mime_txt);
		TYPE_ICON.put(".java", R.drawable.mime_txt);
		TYPE_ICON.put(".log",  R.drawable.mime_txt);
		TYPE_ICON.put(".xml",  R.drawable.mime_txt);
		
		// Audio.
		TYPE_ICON.put(".mp3", R.drawable.mime_audio);
		TYPE_ICON.put(".wav", R.drawable.mime_audio);
		TYPE_ICON.put(".ogg", R.drawable.mime_audio);
		TYPE_ICON.put(".mid", R.drawable.mime_audio);
		TYPE_ICON.put(".wma", R.drawable.mime_audio);
		
		// Video.
		TYPE_ICON.put(".mp4",  R.drawable.mime_video);
		TYPE_ICON.put(".mpg",  R.drawable.mime_video);
		TYPE_ICON.put(".mpeg", R.drawable.mime_video);
		TYPE_ICON.put(".divx", R.drawable.mime_video);
		TYPE_ICON.put(".wmv",  R.drawable.mime_video);
		
		// Images.
		TYPE_ICON.put(".png",  R.drawable.image);
		TYPE_ICON.put(".jpg",  R.drawable.image);
		TYPE_ICON.put(".jpeg", R.drawable.image);
		TYPE_ICON.put(".gif",  R.drawable.image);
		TYPE_ICON.put(".bmp",  R.drawable.image);
		
		// Java and Android.
		TYPE_ICON.put(".jar", R.drawable.tgz);
		
		// Compressed.
		TYPE_ICON.put(".zip", R.drawable.tgz);
		TYPE_ICON.put(".rar", R.drawable.tgz);
		TYPE_ICON.put(".tar", R.drawable.tgz);
		TYPE_ICON.put(".gz",  R.drawable.tgz);
		TYPE_ICON.put(".apk", R.drawable.tar);
	}
	
	/**
	 * Set to the most recently created activity in onCreate.
	 */
	public static LocalFileChooser instance;

	private Button button;
	private Button backButton;
	private Button forwardButton;
	private Button upButton;
	private View filePropsView;
	private File fileToSend;
	/**
	 * Visited directories in navigation order, each at most once. Back takes the entry before
	 * CURRENT_DIR and forward the entry after it.
	 */
	private LinkedList<File> cursor = new LinkedList<File>();
	/**
	 * Index of CURRENT_DIR in cursor after the last displayFiles call; a newly visited directory
	 * is inserted just after this index.
	 */
	private int cursorIndex;
	/**
	 * Set by a back press at the oldest history entry, so that the next such press finishes the
	 * activity; cleared by any back navigation.
	 */
	private boolean exitWarned;
	private ArrayAdapter<File> fileAdapter;
	/**
	 * Orders directories before files whatever the key. Within the same kind, Login.SORTING picks
	 * the key: 1 is name ignoring case, 2 is modification time, 3 is size, all ascending. Any
	 * other value returns 0, which leaves the tie to the sort. For example, directory "zeta"
	 * against file "alpha" gives -1, so the directory comes first.
	 */
	public static Comparator<File> sorter = new Comparator<File>() 
	{
		public int compare(File f1, File f2) {
			int multiplier = 1;

			if (f1.isDirectory() && f2.isFile()) {
				// Directories are shown before files.
				multiplier = -1;
			}
			else if (f1.isFile() && f2.isDirectory()){
				// Files are shown after directories.
				multiplier = 1;
			}
			else {
				// With SORTING 3, files of 10 and 20 bytes give -1, so the smaller file is listed
				// first; equal sizes give 0.
				if (Login.SORTING == 1)
					multiplier = f1.getName().compareToIgnoreCase(f2.getName());
				else if (Login.SORTING == 3)
					multiplier = f1.length() < f2.length() ? -1 : (f1.length() == f2.length() ? 0 : 1);
				else if (Login.SORTING == 2)
					multiplier = f1.lastModified() < f2.lastModified() ? -1 : (f1.lastModified() == f2.lastModified() ? 0 : 1);
				else
					multiplier = 0;
			}
			return multiplier;
		}
	};
	
	/**
	 * For each directory left, the first visible position and the pixel top of the first visible
	 * row. This is saved before switching and restored on back or forward.
	 */
	private Map<File, Pair<Integer, Integer>> scrollPositions = new HashMap<File, Pair<Integer, Integer>>();

	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		instance = this;

		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		filePropsView = inflater.inflate(R.layout.localfile_props, null);

		// Start directory: the localPath extra if it names an existing directory, otherwise
		// SD_CARD.
		String localPath = getIntent().getStringExtra("localPath");
		if (localPath != null && !localPath.equals(""))
		{
			File f = new File(localPath);
			if (f.exists() && f.isDirectory())
				CURRENT_DIR = f;
			else
				CURRENT_DIR = SD_CARD;
		} else
			CURRENT_DIR = SD_CARD;

		// Overrides the choice above: when the file to send exists, listing starts in its parent
		// so the file can be preselected below.
		String fileToSendPath = getIntent().getStringExtra("fileToSend");
		if (fileToSendPath != null) {
			fileToSend = new File(fileToSendPath);
			if (fileToSend.exists()) {
				CURRENT_DIR = fileToSend.getParentFile();
			}
		}

		List<File> files = getFiles(CURRENT_DIR);

		// The start directory becomes the only history entry, so back and forward start disabled.
		cursor.add(CURRENT_DIR);

		// Multiple choice lets checks accumulate across rows; getCheckedItems reads them for
		// upload and for the menu actions.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		fileAdapter = new MyArrayAdapter<File>(this, R.layout.listrow, files);
		fileAdapter.sort(sorter);
		setListAdapter(fileAdapter);

		// Scroll to the file to be uploaded.
		if (fileToSend != null && fileToSend.exists()) {
			// getPosition matches by File.equals, which compares path strings, so the row is found
			// when its path text matches fileToSend's.
			int pos = fileAdapter.getPosition(fileToSend);
			getListView().setItemChecked(pos, true);

			// Scroll to the item.
			View v = getListView().getChildAt(pos);
			// getChildAt counts visible rows, not adapter positions; when it returns null the
			// target row is placed flush with the top.
			int top = (v == null) ? 0 : v.getTop();
			getListView().setSelectionFromTop(pos, top);
		}

		button = (Button)findViewById(R.id.chooser_button);
		button.setText(R.string.button_upload);
		// Enabled at start only when a preselected file exists; after that, updateButtons ties it
		// to the checked count.
		button.setEnabled(fileToSend != null && fileToSend.exists());
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The upload itself runs on its own thread, so the checks are cleared at once
				// rather than after the transfer.
				uploadFile(getCheckedItems());
				getListView().clearChoices();
				fileAdapter.notifyDataSetChanged();
				updateButtons();
			}
		});

		backButton = (Button)findViewById(R.id.chooser_back);
		backButton.setEnabled(false);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// useCache true keeps the forward history and restores the saved scroll of the
				// target directory.
				File dir = cursor.get(cursor.indexOf(CURRENT_DIR) - 1);
				displayFiles(dir, true);
			}
		});

		forwardButton = (Button)findViewById(R.id.chooser_forward);
		forwardButton.setEnabled(false);
		forwardButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Moves to the entry after CURRENT_DIR in history, again keeping history and
				// restoring scroll.
				File dir = cursor.get(cursor.indexOf(CURRENT_DIR) + 1);
				displayFiles(dir, true);
			}
		});

		upButton = (Button)findViewById(R.id.chooser_up);
		upButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The name ".." acts as a marker: displayFiles sees it and moves to CURRENT_DIR's
				// parent instead of resolving the relative path.
				displayFiles(new File(".."));
			}
		});

		// The cast requires the hosting activity to be a Main, since the title bar listener is
		// registered on it.
		Main parent = (Main)getParent();
		parent.addTitlebarListener(new Main.TitlebarListener() {
			public void titleChanged(String title) {
				// The title bar is shared, so typed paths are acted on only while this list is
				// visible.
				if (getListView().isShown()) {
					File f = null;
					try {
						// Absolute when the text starts with "/", otherwise relative to
						// CURRENT_DIR; for example "Music" in /sdcard becomes /sdcard/Music.
						if (title.startsWith("/"))
							f = new File(title);
						else
							f = new File(CURRENT_DIR, title);

					} catch (Throwable e) {
					}

					if (f == null || !f.exists() || !f.isDirectory()) {
						Toast.makeText(getApplicationContext(), "Invalid path", Toast.LENGTH_LONG).show();
					} else {
						displayFiles(f);
					}
				}
			}
		});
	}

	protected void onPause() {
		super.onPause();
		// Restores the app name as the shared title while this list is not in front.
		setTitle(Login.APP_NAME);
	}

	protected void onResume() {
		super.onResume();
		// The title shows the full path of the listed directory.
		setTitle(CURRENT_DIR.getAbsolutePath());

		// adjustScroll runs 500 ms after resume, on the handler's thread.
		handler.postDelayed(new Runnable() {
			public void run() {
				adjustScroll();
			}
		}, 500);
	}

	public void onLowMemory() {
		super.onLowMemory();
		// Drops history and saved scroll offsets; with cursor empty, updateButtons disables back
		// and forward until the next navigation adds an entry.
		cursor.clear();
		scrollPositions.clear();
		cursorIndex = 0;
		updateButtons();
	}

	private void uploadFile(List<File> files) {
		uploadFile(files.toArray(new File[0]));
	}

	/**
	 * The progress dialog is shown on the calling UI thread before the "upload" thread starts;
	 * each top-level entry is then walked in order.
	 */
	private void uploadFile(final File... files) {
		this.showDialog(PROGRESS_DIALOG);

		Thread t = new Thread(new Runnable() {

			// Files go straight to upload. A directory first creates its remote counterpart and
			// then recurses into its children, using itself as their local parent. The first false
			// from a transfer returns false up the whole walk. Example: remoteParent "/" and
			// directory "pics" give "/pics"; remoteParent "/a" gives "/a/pics".
			private boolean walkNupload(File path, File localParent, String remoteParent) throws Exception {

				if (path.isDirectory()) {
					String remotePath = (remoteParent.equals("/") ? "" : remoteParent) 
					+ "/" + path.getName();

					// Its result is not checked; the walk goes on into remotePath either way.
					ftp.makeDirectory(remotePath); 

					File[] files = path.listFiles();

					for (int i = 0; i < files.length; i++) {
						if (!walkNupload(files[i], path, remotePath))
							return false;
					}
				} else {
					return upload(path, localParent, remoteParent);
				}

				return true;
			}

			// Announces each file with MESSAGE_PROGRESS_NEW_FILE before transferring it.
			// currentFile is pre-incremented, so the first file reports 1 of totalFiles.
			private boolean upload(File f, File localDir, String remoteParent) throws Exception {
				progress.putString("filename", f.getName());
				progress.putLong("filesize", f.length());
				progress.putInt("totalfiles", totalFiles);
				progress.putInt("currentfile", ++currentFile);
				progress.putBoolean("download", false);
				Message msg = handler.obtainMessage(MESSAGE_PROGRESS_NEW_FILE);
				msg.setData(progress);
				handler.sendMessage(msg);
				return ftp.put(f, localDir, remoteParent, handler);
			}

			private Bundle progress = new Bundle();
			private int currentFile = 0;
			// Starts as the number of top-level entries, for example 3 for three files; the run
			// loop sets it to -1 when any entry is a directory.
			private int totalFiles = files.length;

			public void run() {
				// Connection is checked against the remote current directory before any lock is
				// taken, so this path has nothing to release.
				if (!ftp.isConnected(RemoteFileChooser.CURRENT_DIR)) {
					// The progress dialog is dismissed before the error dialog shows, on both the
					// not-connected path and the error paths.
					handler.sendMessage(handler.obtainMessage(MESSAGE_PROGRESS_DISMISS));
					handler.post(new Runnable() { public void run() { 
						LocalFileChooser.this.showDialog(FTP_CONNECTION_CLOSED_DIALOG);
					}});
				} else {
					try {
						// Both locks are held for the transfer and released in finally, which also
						// runs on the early return below.
						wakeLock.acquire();
						if (wifiLock != null)
							wifiLock.acquire();
						
						// Don't show overall progress if a directory is being uploaded.
						for (int i = 0; i < files.length; i++) {
							if (files[i].isDirectory())
								totalFiles = -1;
						}
						
						for (int i = 0; i < files.length; i++) {
							// Top-level entries use CURRENT_DIR as local parent and the remote
							// current directory as remote parent.
							if (!walkNupload(files[i], CURRENT_DIR, RemoteFileChooser.CURRENT_DIR)) {
								// On a failed transfer the remote list is refreshed and the thread
								// returns without a finished or empty message; finally still
								// releases the locks.
								handler.post(new Runnable() {
									public void run() {
										if (RemoteFileChooser.instance != null) {
											// Builds a directory entry for the remote current path
											// so the remote list can reload it.
											FTPFile f = Utils.makeFTPFile(RemoteFileChooser.CURRENT_DIR, FTPFile.DIRECTORY_TYPE);
											RemoteFileChooser.instance.displayFiles(f, false, false);
										}
									}
								});
								return;
							}
						}
						
						// A zero count means no file was sent, for example when only empty
						// directories were selected, and the empty-transfer message is sent
						// instead.
						if (currentFile > 0) {
							handler.sendMessage(handler.obtainMessage(MESSAGE_PROGRESS_TRANSFER_FINISHED));
							playNotification();
						} else {
							handler.sendMessage(handler.obtainMessage(MESSAGE_PROGRESS_EMPTY_TRANSFER));
						}

						// Refresh the remote listing to show it right away.
						handler.post(new Runnable() {
							public void run() {
								if (RemoteFileChooser.instance != null) {
									FTPFile f = Utils.makeFTPFile(RemoteFileChooser.CURRENT_DIR, FTPFile.DIRECTORY_TYPE);
									RemoteFileChooser.instance.displayFiles(f, false, false);
								}
							}
						});
					} catch (FtpTransferInitiationException e) {
						// Initiation failures are reported through a single handler message.
						handler.sendMessage(handler.obtainMessage(MESSAGE_TRANSFER_FAILED));

					} catch (FileNotFoundException e) {
						// This catch has to precede the IOException one, because
						// FileNotFoundException is an IOException subclass and the compiler
						// rejects the reverse order.
						handler.sendMessage(handler.obtainMessage(MESSAGE_PROGRESS_DISMISS));
						handler.post(new Runnable() { public void run() {
							LocalFileChooser.this.showDialog(FILE_NOT_FOUND_DIALOG_CHECK_READ);
						}});

					} catch (final IOException e) {
						handler.sendMessage(handler.obtainMessage(MESSAGE_PROGRESS_DISMISS));
						handler.post(new Runnable() {
							public void run() {
								// Skips the dialog and notification when the activity is already
								// closing.
								if (!isFinishing()) {
									showDialog(FTP_CONNECTION_CLOSED_DIALOG);
									// Joins the cause and the message; for example, no cause and
									// message "Timed out" give "null Timed out".
									String msg = (e.getCause() == null ? "null" : e.getCause().toString()) + 
										(e.getMessage() == null ? "" : (" " + e.getMessage()));
									// errorAlert is set after showDialog, so the shown dialog
									// carries this text.
									errorAlert.setMessage(msg);
									Log.e("foo", msg, e);
									playNotification(getString(R.string.exception_connection_closed_title), 
											getString(R.string.exception_connection_closed));
								}
							}
						});

					} catch (final Exception e) {
						handler.sendMessage(handler.obtainMessage(MESSAGE_PROGRESS_DISMISS));
						handler.post(new Runnable() {
							public void run() {
								if (!isFinishing()) {
									showDialog(ERROR_DIALOG);
									errorAlert.setMessage(e.getMessage());
									playNotification(getString(R.string.exception_generic),
											getString(R.string.exception_generic_title));
								}
							}
						});

					} finally {
						// Runs on every path through the try, including the early return after a
						// failed transfer.
						wakeLock.release();
						if (wifiLock != null)
							wifiLock.release();
						
						handler.post(new Runnable() {
							public void run() {
								// Posted because views must be updated on the UI thread.
								updateButtons();
							}
						});
					}
				}
			}
		}, "upload");
		t.start();
	}

	private void mkDir(String name) {
		// An empty name only shows a toast; nothing is created.
		if (name.length() == 0) {
			Toast.makeText(this, R.string.message_mkdir_empty_name, Toast.LENGTH_LONG).show();

		} else {
			// mkdirs also creates missing parents, so "a/b" makes both. It returns false when the
			// directory already exists or cannot be made.
			boolean success = new File(CURRENT_DIR, name).mkdirs();
			String msg = success ? 
				getString(R.string.message_mkdir_success, name) : 
				getString(R.string.message_mkdir_failed, name);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			// Passing null reloads CURRENT_DIR, with the scroll reset to top and forward history
			// dropped.
			if (success)
				displayFiles(null);
		}
	}

	/**
	 * The new entry is placed in CURRENT_DIR under newName, and the toast texts are chosen by
	 * whether the entry is a directory. Renaming to the identical name only shows a toast.
	 */
	private void renameFile(final File file, final String newName) {
		if (file.getName().equals(newName)) {
			Toast.makeText(this, R.string.message_rename_same_names, Toast.LENGTH_LONG).show();

		} else {
			File newFile = new File(CURRENT_DIR, newName);
			String message;
			boolean success = false;
			String name = file.getName();
			String msgSuccess;
			String msgFailed;
			String msgExists;
			if (file.isDirectory()) {
				msgSuccess = getString(R.string.message_renaming_dir_success, name);
				msgFailed  = getString(R.string.message_renaming_dir_failed, name);
				msgExists  = getString(R.string.message_renaming_dir_failed_exist, name);
			} else {
				msgSuccess = getString(R.string.message_renaming_file_success, name);
				msgFailed  = getString(R.string.message_renaming_file_failed, name);
				msgExists  = getString(R.string.message_renaming_file_failed_exist, name);
			}
			try {
				// renameTo would replace another entry that has the new name. A change of case
				// alone goes through, for storage that ignores case.
				success = (!newFile.exists() || newName.equalsIgnoreCase(name)) && file.renameTo(newFile);
				// A failure is reported as "exists" when the target is present, otherwise as a
				// plain failure. For example, "a.txt" to "A.txt" on storage that ignores case
				// finds newFile existing but still attempts renameTo.
				message = success ? msgSuccess : newFile.exists() ? msgExists : msgFailed;
			} catch (Exception e) {
				// Any exception is reported with the exists text.
				message = msgExists;
			}

			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			if (success)
				displayFiles(null);
		}
	}

	/**
	 * Shows an indeterminate progress dialog on the UI thread, deletes on a worker thread, then
	 * posts the dismissal and result toast back.
	 */
	private void deleteFiles(final List<File> files) {
		final ProgressDialog dialog = ProgressDialog.show(LocalFileChooser.this, "", 
				files.size() == 1 ? 
					getString(R.string.message_deleting_file, files.get(0).getName()) : 
					getString(R.string.message_deleting_files), 
				true);

		(new Thread(new Runnable() {
			// Depth first: children are removed before their directory. It stops at the first
			// child that fails, leaving that directory and its remaining children in place.
			public boolean delete(File f) throws Exception {
				// Recurse-delete folders.
				if (f.isDirectory()) {
					String[] children = f.list();
					boolean success = false;
					for (int i = 0; i < children.length; i++) {
						success = delete(new File(f, children[i]));
						if (!success)
							return false;
					}
				}
				// Now delete the top directory.
				return f.delete();
			}

			public void run() {
				boolean success = false;
				try {
					boolean all = true;
					// &= does not short-circuit, so every top-level entry is still attempted after
					// an earlier one fails.
					for (File f : files) {
						// The reported result is false when any entry fails.
						all &= delete(f);
					}
					success = all;
				} catch (Exception e) { }

				// A final copy is needed for use inside the posted Runnable.
				final boolean result = success;
				handler.post(new Runnable() {
					public void run() {
						dialog.dismiss();
						String message = result ? 
								getString(R.string.message_deleting_file_success) : 
								getString(R.string.message_deleting_file_failed);
						Toast.makeText(LocalFileChooser.this, message, Toast.LENGTH_LONG).show();
						// The list is reloaded only when everything was removed.
						if (result)
							displayFiles(null);
					}
				});
			}
		})).start();
	}

	/**
	 * Returns an empty list for a non-directory or when listFiles returns null. Order is whatever
	 * listFiles gives, so callers sort afterwards.
	 */
	public static ArrayList<File> getFiles(File directory) {
		ArrayList<File> list = new ArrayList<File>();

		if (directory.isDirectory()) {
			File[] files = directory.listFiles();
			if (files != null) {
				for (File child : files) {
					// Prevent the user from selecting the parent.
					if (child.getName().equals("..") || child.getName().equals("."))
						continue;
					list.add(child);
				}
			}
		}

		return list;
	}

	/**
	 * useCache false treats the move as fresh navigation: forward history is cut and the list
	 * scrolls to top.
	 */
	void displayFiles(File directory) { displayFiles(directory, false); }

	/**
	 * null reloads CURRENT_DIR and a ".." name moves to the parent. useCache true is the back and
	 * forward mode, which keeps history and restores scroll. A target that is not a directory does
	 * nothing.
	 */
	void displayFiles(File directory, boolean useCache)
	{
		if (directory == null)
			directory = CURRENT_DIR;

		if (directory.isDirectory()) {
			// The offset of the directory being left is saved before CURRENT_DIR changes.
			View v = getListView().getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();
			scrollPositions.put(CURRENT_DIR, 
					new Pair<Integer, Integer>(getListView().getFirstVisiblePosition(), top));

			try {
				if (directory.getName().equals("..")) {
					// At the filesystem root the method returns after the toast with CURRENT_DIR
					// unchanged.
					if (CURRENT_DIR.getParentFile() == null) {
						Toast.makeText(this, R.string.message_top_level_reached, Toast.LENGTH_SHORT).show();
						return;
					}
					CURRENT_DIR = CURRENT_DIR.getParentFile().getCanonicalFile();
				} else {
					CURRENT_DIR = directory.getCanonicalFile();
				}
			} catch (Exception e) {
				// If canonicalising fails, the path is used as given.
				CURRENT_DIR = directory;
			}

			// Checked positions belong to the old listing, so they are cleared before refilling.
			getListView().clearChoices();

			fileAdapter.clear();
			for (File f : getFiles(CURRENT_DIR))
				fileAdapter.add(f);
			fileAdapter.sort(sorter);
			fileAdapter.notifyDataSetChanged();
			if (getListView().isShown())
				setTitle(CURRENT_DIR.getAbsolutePath());

			// Keep track of the navigation so that forward and back can be used.
			if (!cursor.contains(CURRENT_DIR)) {
				if (cursor.size() > cursorIndex)
					cursor.add(cursorIndex + 1, CURRENT_DIR);
				else
					cursor.add(CURRENT_DIR);
			}
			cursorIndex = cursor.indexOf(CURRENT_DIR);

			// Drop any forward history after this directory.
			if (!useCache) {
				// Removes entries after CURRENT_DIR together with their saved scroll offsets.
				while (!cursor.getLast().equals(CURRENT_DIR)) {
					scrollPositions.remove(cursor.removeLast());
				}

				getListView().setSelectionFromTop(0, 0);
			} else {
				// With no saved offset the list keeps whatever scroll it has.
				Pair<Integer, Integer> lastLocation = scrollPositions.get(CURRENT_DIR);
				if (lastLocation != null)
					getListView().setSelectionFromTop(lastLocation.first, lastLocation.second);
			}

			updateButtons();
		}
	}

	/**
	 * Back is enabled unless CURRENT_DIR is the first history entry, forward unless it is the
	 * last. Up needs a parent, and upload needs at least one checked row.
	 */
	void updateButtons() {
		upButton.setEnabled(CURRENT_DIR.getParent() != null);
		backButton.setEnabled(!cursor.isEmpty() && !cursor.getFirst().equals(CURRENT_DIR));
		forwardButton.setEnabled(!cursor.isEmpty() && !cursor.getLast().equals(CURRENT_DIR));
		button.setEnabled(getCheckedItems().size() > 0);
		getListView().requestFocus();
	}

	/**
	 * Returns true for the ids handled below and false for any other. Each action applies to the
	 * long-pressed row, not to the checked set.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = 
			(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// Item ids here match those added in onCreateContextMenu.
		final File f = (File)getListView().getItemAtPosition(info.position);

		boolean changed = false;

		switch (item.getItemId())
		{
		case CMENU_MARK:
			// Mark.
			getListView().setItemChecked(info.position, true);
			updateButtons();
			changed = true;
			break;

		case CMENU_UNMARK:
			// Unmark.
			getListView().setItemChecked(info.position, false);
			updateButtons();
			changed = true;
			break;

		case CMENU_UPLOAD:
			// Upload.
			uploadFile(f);
			changed = true;
			break;

		case CMENU_OPEN:
			// Open.
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			MimeTypeMap map = MimeTypeMap.getSingleton();
			String ext = Utils.getExtension(f.getName()).toLowerCase();
			if (map.hasExtension(ext)) {
				intent.setDataAndType(Uri.fromFile(f), map.getMimeTypeFromExtension(ext));
			} else {
				intent.setDataAndType(Uri.fromFile(f), "*/*");
			}
			try {
				// When no app handles the intent, the thrown error's message is shown as a toast
				// instead.
				startActivity(intent);
			} catch (Throwable e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			}
			changed = true;
			break;

		case CMENU_RENAME:
			// Rename.
			int titleRes = f.isDirectory() ? R.string.message_rename_input_dir : R.string.message_rename_input_file;
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.message_rename_input_title).
				setMessage(titleRes);
			final EditText input = new EditText(this);
			input.setSingleLine();
			input.setText(f.getName());
			builder.setView(input);
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The name is used exactly as typed.
					renameFile(f, input.getText().toString());
				}
			});
			builder.setNegativeButton(R.string.button_cancel, null);
			builder.show();

			changed = true;
			break;

		case CMENU_DELETE:
			// Delete.
			String message = getString(R.string.message_deleting_file_confirm, f.getName());
			AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this).setTitle(R.string.message_deleting_file_title).
				setMessage(message);
			confirmBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					List<File> toDelete = new ArrayList<File>();
					toDelete.add(f);
					// Wraps the single entry so the multi-entry delete path can be reused.
					deleteFiles(toDelete);
				}
			});
			confirmBuilder.setNegativeButton(R.string.button_cancel, null);
			confirmBuilder.show();

			changed = true;
			break;

		case CMENU_SHARE:
			// Share.
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			map = MimeTypeMap.getSingleton();
			ext = Utils.getExtension(f.getName()).toLowerCase();
			if (map.hasExtension(ext)) {
				sharingIntent.setType(map.getMimeTypeFromExtension(ext));
			} else {
				sharingIntent.setType("*/*");
			}
			sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
			try {
				startActivity(Intent.createChooser(sharingIntent, getString(R.string.label_share_file_title)));
			} catch (Throwable e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			}
			changed = true;
			break;

		case CMENU_FILE_PROPS:
			// File properties.
			builder = new AlertDialog.Builder(this).setTitle(R.string.message_file_properties_title);

			// filePropsView is a single view inflated in onCreate and reused by every properties
			// dialog.
			TextView name = (TextView)filePropsView.findViewById(R.id.file_name);
			name.setText(f.getName());

			TextView size = (TextView)filePropsView.findViewById(R.id.file_size);
			// Shows File.length in bytes; the File API leaves this value unspecified for
			// directories.
			size.setText(f.length() + " B");

			TextView type = (TextView)filePropsView.findViewById(R.id.file_type);
			type.setText(f.isDirectory() ? "directory" : "file");

			TextView time = (TextView)filePropsView.findViewById(R.id.file_time);
			time.setText(Utils.MEDIUM_DATE_FORMAT.format(new Date(f.lastModified())));

			CheckBox read = (CheckBox)filePropsView.findViewById(R.id.read);
			read.setChecked(f.canRead());

			CheckBox write = (CheckBox)filePropsView.findViewById(R.id.write);
			write.setChecked(f.canWrite());

			builder.setView(filePropsView);
			builder.setPositiveButton(R.string.button_ok, null);

			AlertDialog alert = builder.create();
			// A view that still has a parent cannot be added to another dialog, so it is detached
			// on dismiss for the next use.
			alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					((ViewGroup)filePropsView.getParent()).removeView(filePropsView);
				}
			});

			alert.show();
			changed = true;
			break;
		}

		return changed;
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Show a context menu with options for this file.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Offered items depend on whether the row is checked and whether it is a file; open and
		// share are only added for files.
		File f = (File)getListView().getItemAtPosition(info.position);
		// No point in allowing the user to rename or delete the parent.
		if (!f.getName().equals("..")) {
			// Allow the user to mark or unmark the file.
			if (getListView().isItemChecked(info.position))
				menu.add(0, CMENU_UNMARK, 0, R.string.cmenu_unmark);
			else
				menu.add(0, CMENU_MARK, 0, R.string.cmenu_mark);

			menu.add(0, CMENU_UPLOAD, 0, R.string.cmenu_upload);

			if (f.isFile())
				menu.add(0, CMENU_OPEN, 0, R.string.cmenu_open);

			menu.add(0, CMENU_RENAME, 0, R.string.cmenu_rename);
			menu.add(0, CMENU_DELETE, 0, R.string.cmenu_delete);
			if (f.isFile())
				menu.add(0, CMENU_SHARE, 0, R.string.cmenu_share);
			menu.add(0, CMENU_FILE_PROPS, 0, R.string.cmenu_file_properties);
		}
	}

	/**
	 * These are the MENU_ ids, not the context menu's CMENU_ ones. The third argument sets display
	 * order.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_UPLOAD, 0, R.string.menu_upload).setIcon(R.drawable.ic_menu_move_up);
		menu.add(0, MENU_RENAME, 1, R.string.menu_rename).setIcon(android.R.drawable.ic_menu_edit);
		menu.add(0, MENU_DELETE, 2, R.string.menu_delete).setIcon(android.R.drawable.ic_menu_delete);
		menu.add(0, MENU_MKDIR, 3, R.string.menu_mkdir).setIcon(android.R.drawable.ic_menu_add);
		menu.add(0, MENU_REFRESH, 4, R.string.menu_refresh).setIcon(android.R.drawable.ic_menu_rotate);
		menu.add(0, MENU_SELECT_ALL, 5, R.string.menu_select_all);
		menu.add(0, MENU_ABOUT, 6, R.string.menu_about);
		menu.add(0, MENU_PREFERENCES, 7, R.string.pref_preferences);
		menu.add(0, MENU_LOGOUT, 8, R.string.menu_exit);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Captured once; the delete confirmation below uses this list when its button is pressed.
		final List<File> list = getCheckedItems();
		switch (item.getItemId())
		{
		case MENU_UPLOAD:
			// Upload.
			if (list.size() == 0) {
				Toast.makeText(this, R.string.message_upload_select_something, Toast.LENGTH_LONG).show();

			} else {
				uploadFile(getCheckedItems());
			}
			break;

		case MENU_RENAME:
			// Rename.
			if (list.size() > 1) {
				Toast.makeText(this, R.string.message_rename_warning, Toast.LENGTH_LONG).show();

			} else if (list.size() == 1) {
				final File f = list.get(0);

				int titleRes = f.isDirectory() ? R.string.message_rename_input_dir : R.string.message_rename_input_file;
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.message_rename_input_title).
					setMessage(titleRes);
				final EditText input = new EditText(this);
				input.setSingleLine();
				input.setText(f.getName());
				builder.setView(input);
				builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						renameFile(f, input.getText().toString());
					}
				});
				builder.setNegativeButton(R.string.button_cancel, null);
				builder.show();

			} else {
				Toast.makeText(this, R.string.message_rename_select_something, Toast.LENGTH_LONG).show();
			}
			break;

		case MENU_DELETE:
			// Delete.
			if (list.size() > 0) {
				String message = list.size() == 1 ? 
					getString(R.string.message_deleting_file_confirm, list.get(0).getName()) : 
					getString(R.string.message_deleting_files_confirm);

				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.message_deleting_file_title).
					setMessage(message);
				builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						deleteFiles(list);
					}
				});
				builder.setNegativeButton(R.string.button_cancel, null);
				builder.show();

			} else {
				Toast.makeText(this, R.string.message_delete_select_something, Toast.LENGTH_LONG).show();
			}
			break;

		case MENU_MKDIR:
			// Make directory.
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.message_mkdir_input_title).
				setMessage(getString(R.string.message_mkdir_input));
			final EditText input = new EditText(this);
			input.setSingleLine();
			builder.setView(input);
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mkDir(input.getText().toString());
				}
			});
			builder.setNegativeButton(R.string.button_cancel, null);
			builder.show();

			break;

		case MENU_REFRESH:
			// Refresh the listing.
			displayFiles(CURRENT_DIR);
			break;

		case MENU_ABOUT:
			Login.showAbout(this, 0);
			break;

		case MENU_PREFERENCES:
			startActivity(new Intent(this, Preferences.class));
			break;

		case MENU_LOGOUT:
			finish();
			break;

		case MENU_SELECT_ALL:
			// Select or deselect all files. Determines which to do by number selected less than half.
			ListView listView = getListView();
			// Checks when fewer than half the rows are checked, using integer division. Example:
			// 10 rows with 3 checked gives 3 < 5, so check; 5 checked gives false, so uncheck.
			// Only files are toggled, and directories keep their state.
			boolean check = getCheckedItems().size() < getListAdapter().getCount() / 2;
			for (int i = 0; i < getListAdapter().getCount(); i++) {
				File f = (File)listView.getItemAtPosition(i);
				if (f.isFile())
					listView.setItemChecked(i, check);
			}
			updateButtons();
			break;
		}
		return true;
	}

	public void onBackPressed() {
		Log.i("foo", "LOCAL BACK PRESSED");
		// With Login.USE_BACK_BUTTON set, the key walks history like the back button; at the
		// oldest entry the first press warns and the second finishes. Otherwise the key finishes
		// at once.
		if (Login.USE_BACK_BUTTON) {
			if (!cursor.isEmpty() && !cursor.getFirst().equals(CURRENT_DIR)) {
				File dir = cursor.get(cursor.indexOf(CURRENT_DIR) - 1);
				displayFiles(dir, true);
				exitWarned = false;
			} else {
				if (exitWarned) {
					finish();
				} else {
					Toast.makeText(this, R.string.message_at_the_top, Toast.LENGTH_LONG).show();
					exitWarned = true;
				}
			}
		} else {
			finish();
		}
	}
}
