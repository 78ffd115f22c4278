/*
 * Shows the saved sessions in a spinner and lets the user connect, create, edit or delete one,
 * with Profile doing the editing and keeping the list of names. Connecting takes the saved
 * password, or asks for it, then opens the connection on a worker thread and posts the result back
 * through HANDLER. On success the connection goes into FTP and Main starts with the session's
 * folders. On failure the exception is turned into an alert. The static settings are reloaded from
 * the default preferences whenever they change, because Login listens to them between onCreate and
 * onDestroy.
 */
package com.zennorel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.zennorel.ftp.Ftp;
import com.zennorel.ftp.FtpImpl;
import com.zennorel.ftp.FtpInvalidUserException;
import com.zennorel.ftp.HostVerificationException;
import com.zennorel.ftp.SFtpImpl;
import com.zennorel.utils.Utils;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Start activity: lists the saved sessions and connects the chosen one. It holds the open
 * connection and the settings that the other classes read.
 */
public class Login extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/** What a transfer does with a file that exists at its destination. */
	public enum FileExistAction {
		/**
		 * The "feAction" preference is read with valueOf, so these constant names must match the
		 * stored strings exactly, and an unknown string throws IllegalArgumentException when the
		 * settings are loaded.
		 */
		OVERWRITE, OVERWRITE_IF_DIFF, OVERWRITE_IF_SRC_NEWER, OVERWRITE_IF_DIFF_AND_SRC_NEWER, SKIP, RESUME, RENAME, ASK
	}

	/** This build is the trial edition, with ads. */
	public static final boolean TRIAL = true;

	/** The open connection, handed to Main and its tabs. */
	public static Ftp FTP;
	/** Runs on the main thread; connection threads post their dialogs through it. */
	public static Handler HANDLER;
	/**
	 * Holds the application context, not the activity, and is set in onCreate, so it stays null
	 * until a Login has been created.
	 */
	public static Context APP_CONTEXT;
	/**
	 * Set in onCreate from TRIAL, and used by showAbout as the dialog title.
	 */
	public static String APP_NAME;

	// Settings, read from the default preferences at start and on every change.
	public static FileExistAction FE_ACTION = FileExistAction.ASK;
	public static boolean SHOW_HIDDEN = false;
	/** 1 name, 2 time, 3 size. */
	public static int SORTING = 1;
	public static int BUFFER_SIZE = 8192;
	/** Seconds. */
	public static int SOCKET_CONNECTION_TIMEOUT = 30;
	/** Seconds. */
	public static int SOCKET_READ_TIMEOUT = 60;
	public static boolean TRY_CLEAR_FIRST = false;
	public static boolean USE_BACK_BUTTON = true;
	public static int LIST_FONT_SIZE = 18;
	public static String ROW_SIZE = "narrow";
	/**
	 * Read by name through TruncateAt.valueOf, so a stored "END" gives TruncateAt.END.
	 */
	public static TextUtils.TruncateAt ELLIPSIZE = TextUtils.TruncateAt.MIDDLE;
	public static boolean PLAY_NOTIFICATIONS = true;

	/**
	 * The text of each item is a session name, which is also the name of that session's own
	 * SharedPreferences file.
	 */
	private Spinner sessions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built in onCreate so that it is bound to the main looper, and each new Login replaces
		// it.
		HANDLER = new Handler();
		APP_CONTEXT = getApplicationContext();
		APP_NAME = getString(TRIAL ? R.string.app_name_trial : R.string.app_name);
		setTitle(APP_NAME);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The listener is registered first. The call below then loads every setting at once,
		// because onSharedPreferenceChanged reads all keys whatever key it is given.
		pref.registerOnSharedPreferenceChangeListener(this);
		onSharedPreferenceChanged(pref, "screenOrientation");

		setContentView(R.layout.login);
		sessions = (Spinner) findViewById(R.id.sessions);
		// With null, the adapter's first session stays selected.
		showSessions(null);

		findViewById(R.id.connect).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty list gives a null selected item, so the button does nothing.
				if (sessions.getSelectedItem() != null)
					connect(getSharedPreferences(sessions.getSelectedItem().toString(), MODE_PRIVATE));
			}
		});
		findViewById(R.id.new_session).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The result comes back in onActivityResult, which reloads the list.
				startActivityForResult(new Intent(Login.this, Profile.class), 0);
			}
		});
		findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (sessions.getSelectedItem() != null)
					startActivityForResult(new Intent(Login.this, Profile.class)
							.putExtra("profile", sessions.getSelectedItem().toString()), 0);
			}
		});
		findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (sessions.getSelectedItem() != null)
					delete(sessions.getSelectedItem().toString());
			}
		});

		AdView adView = (AdView) findViewById(R.id.adView);
		if (TRIAL)
			adView.loadAd(new AdRequest());
		else
			adView.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Profile reports the saved session's name in the "profile" extra, and the reloaded
		// spinner selects it. On any other result the list is left as it was.
		if (resultCode == RESULT_OK)
			showSessions(data.getStringExtra("profile"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	/** Lists the saved sessions, with the given one chosen. */
	private void showSessions(String selected) {
		List<String> profiles = Profile.getProfiles(this);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, profiles);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sessions.setAdapter(adapter);
		if (selected != null)
			sessions.setSelection(profiles.indexOf(selected));
	}

	private void delete(final String session) {
		new AlertDialog.Builder(this).setTitle(R.string.message_deleting_profile_title)
			.setMessage(getString(R.string.message_deleting_profile_confirm, session))
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					List<String> profiles = Profile.getProfiles(Login.this);
					// The name is dropped from the list and the list is saved before the session's
					// own preferences are cleared. The list shown next then leaves the name out.
					profiles.remove(session);
					Profile.setProfiles(Login.this, profiles);
					getSharedPreferences(session, MODE_PRIVATE).edit().clear().commit();
					showSessions(null);
				}
			})
			.setNegativeButton(R.string.button_cancel, null)
			.show();
	}

	/** Connects with the saved password, or asks for it (for an SFTP key, its passphrase) first. */
	private void connect(final SharedPreferences session) {
		// savePassword defaults to true, so a session without the key connects with its stored
		// password, or "" if there is none.
		if (session.getBoolean("savePassword", true)) {
			connect(session, session.getString("password", ""));
			return;
		}
		// True only for an SFTP mode that has a key file. For example, "SFTP" with keyPath "/k"
		// asks for the passphrase, while "FTPS explicit" asks for the password whatever keyPath
		// holds.
		boolean key = session.getString("mode", "FTP").startsWith("SFTP") && session.getString("keyPath", "").length() > 0;
		final EditText input = new EditText(this);
		input.setSingleLine();
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(this)
			.setTitle(key ? R.string.message_type_password_title_SFTP : R.string.message_type_password_title)
			.setMessage(key ? R.string.message_type_password_SFTP : R.string.message_type_password)
			.setView(input)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The typed text goes on as the password argument. For a key it is the
					// passphrase that open hands to SFtpImpl.
					connect(session, input.getText().toString());
				}
			})
			.setNegativeButton(R.string.button_cancel, null)
			.show();
	}

	/**
	 * Opens the connection on its own thread, since host key and keyboard-interactive dialogs
	 * block it while they show on this one, then starts Main.
	 */
	private void connect(final SharedPreferences session, final String password) {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.dialog_connecting));
		dialog.setIndeterminate(true);
		// Cancelling only dismisses the dialog, and the worker thread keeps running. Its posted
		// result then finds the dialog gone.
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				Utils.showOKAlert(Login.this, R.string.message_connection_cancelled_title, R.string.message_connection_cancelled);
			}
		});
		dialog.show();

		new Thread(new Runnable() {
			public void run() {
				Ftp ftp = null;
				Exception error = null;
				try {
					ftp = open(session, password);
				} catch (Exception e) {
					error = e;
				}
				// Final copies, so that the posted Runnable can capture the outcome.
				final Ftp opened = ftp;
				final Exception failure = error;
				// Back on the main thread, because dismissing dialogs, showing alerts and starting
				// Main must happen there.
				HANDLER.post(new Runnable() {
					public void run() {
						// Cancelled: the connection that came too late is closed.
						if (!dialog.isShowing()) {
							if (opened != null)
								new Thread() {
									public void run() {
										opened.close();
									}
								}.start();
							return;
						}
						dialog.dismiss();
						if (failure != null) {
							showError(failure);
						} else {
							// Set before Main starts, because Main takes the connection from here.
							FTP = opened;
							startMain(session);
						}
					}
				});
			}
		}, "connect").start();
	}

	private Ftp open(SharedPreferences session, String password) throws Exception {
		String mode = session.getString("mode", "FTP");
		String host = session.getString("host", "");
		String user = session.getString("user", "");
		String charset = session.getString("charset", "UTF-8");
		// Defaults to 21 in every mode, SFTP included, when no port is saved.
		int port = session.getInt("port", 21);
		// Checked by prefix, so any mode starting with "SFTP" takes this branch before the FTPS
		// test.
		if (mode.startsWith("SFTP"))
			return new SFtpImpl(host, port, user, password, session.getString("keyPath", ""), charset, this);
		// null is plain FTP, true implicit TLS, false explicit TLS.
		Boolean implicit = null;
		// Examples: "FTP" leaves null, "FTPS explicit" gives false, and "FTPS implicit" gives
		// true.
		if (mode.startsWith("FTPS"))
			implicit = !mode.startsWith("FTPS explicit");
		return new FtpImpl(host, user, password, port, implicit,
				session.getBoolean("passive", true), session.getBoolean("binary", true), charset);
	}

	private void startMain(SharedPreferences session) {
		Intent intent = new Intent(this, Main.class);
		intent.putExtra("localPath", session.getString("localPath", ""));
		intent.putExtra("remotePath", session.getString("remotePath", ""));
		// Started from another app's share: Main opens the local tab at the shared file.
		if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
			Uri stream = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
			// Only the Uri's path is passed on, not the Uri itself.
			if (stream != null)
				intent.putExtra("fileToSend", stream.getPath());
		}
		startActivity(intent);
	}

	/** The connection libraries may wrap the cause, so the cause is checked too. */
	private void showError(Exception e) {
		// Falls back to e itself when there is no cause, so checking the cause never sees null.
		Throwable cause = e.getCause() == null ? e : e.getCause();
		int title = R.string.exception_connecting_title;
		String message = getString(R.string.exception_connecting, e.getMessage());
		// The first match wins. The invalid-login and host-key checks look only at e itself, not
		// at its cause. Anything that matches nothing keeps the generic title and e's message.
		if (e instanceof FtpInvalidUserException) {
			title = R.string.exception_invalid_login_title;
			message = getString(R.string.exception_invalid_login);
		} else if (e instanceof UnknownHostException || cause instanceof UnknownHostException) {
			title = R.string.exception_unknown_host_title;
			message = getString(R.string.exception_unknown_host);
		} else if (e instanceof SocketTimeoutException || cause instanceof SocketTimeoutException) {
			title = R.string.exception_socket_timeout_title;
			message = getString(R.string.exception_socket_timeout);
		} else if (e instanceof HostVerificationException) {
			title = R.string.exception_key_not_accepted_title;
			message = getString(R.string.exception_key_not_accepted);
		}
		Utils.showOKAlert(this, getString(title), message);
	}

	/** Shows what the program is; the int is the callers' and means nothing here. */
	public static void showAbout(Context context, int which) {
		// The layout's root must be a TextView, or the cast fails.
		TextView text = (TextView) LayoutInflater.from(context).inflate(R.layout.about_dialog, null);
		text.setText(TRIAL ? R.string.label_about_text_trial : R.string.label_about_text);
		new AlertDialog.Builder(context).setTitle(APP_NAME).setView(text)
			.setPositiveButton(R.string.button_ok, null).show();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		FE_ACTION = FileExistAction.valueOf(pref.getString("feAction", "ASK"));
		SHOW_HIDDEN = pref.getBoolean("showHidden", false);
		// The list preferences store numbers as strings, so a value that is not a number throws
		// NumberFormatException. For example, "3" gives size sorting.
		SORTING = Integer.parseInt(pref.getString("sorting", "1"));
		BUFFER_SIZE = Integer.parseInt(pref.getString("bufferSize", "8192"));
		SOCKET_CONNECTION_TIMEOUT = Integer.parseInt(pref.getString("socketConnectionTimeout", "30"));
		SOCKET_READ_TIMEOUT = Integer.parseInt(pref.getString("socketReadTimeout", "60"));
		TRY_CLEAR_FIRST = pref.getBoolean("tryClearFirst", false);
		USE_BACK_BUTTON = pref.getBoolean("useBackButton", true);
		LIST_FONT_SIZE = Integer.parseInt(pref.getString("listTextSize", "18"));
		ROW_SIZE = pref.getString("listRowSize", "narrow");
		ELLIPSIZE = TextUtils.TruncateAt.valueOf(pref.getString("ellipsize", "MIDDLE"));
		PLAY_NOTIFICATIONS = pref.getBoolean("playNotifications", true);

		// Any value other than "portrait" or "landscape", including the default "auto", lets the
		// system choose.
		final String value = pref.getString("screenOrientation", "auto");
		if (value.equals("portrait"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (value.equals("landscape"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
}
