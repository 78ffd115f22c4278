/*
 * A file-browsing list screen, generic over the item type F, that pairs the list with a transfer
 * progress dialog, a scrolling log of FTP commands and replies, and completion notifications.
 * Transfer code on other threads sends Message codes to the shared handler, which updates the
 * progress dialog's widgets. Those widgets are only assigned when onCreateDialog builds
 * PROGRESS_DIALOG, so that dialog must be created before progress messages arrive. In onCreate the
 * activity registers itself as a command listener on the shared Ftp object, and each event is
 * appended to the log on the UI thread. Subclasses supply displayFiles, updateButtons and
 * onBackPressed.
 */
package com.zennorel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennorel.ftp.Ftp;
import com.zennorel.utils.Utils;

import java.io.File;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTPFile;

/**
 * The shown code treats F as either a local File or an FTPFile when telling directories apart.
 */
public abstract class AbstractFileChooser<F> extends ListActivity implements ProtocolCommandListener {

    /**
     * Dialog ids for onCreateDialog and onPrepareDialog. ERROR_DIALOG and
     * FTP_CONNECTION_CLOSED_DIALOG share one builder and differ only in the text that
     * onPrepareDialog sets.
     */
    static final int PROGRESS_DIALOG = 0;
    static final int FTP_CONNECTION_CLOSED_DIALOG = 1;
    static final int ERROR_DIALOG = 2;
    static final int FILE_NOT_FOUND_DIALOG_CHECK_READ = 4;
    static final int FILE_NOT_FOUND_DIALOG_CHECK_WRITE = 5;

    /**
     * Context menu item ids. Each value is distinct within this group.
     */
    static final int CMENU_DOWNLOAD = 0;
    static final int CMENU_UPLOAD = 2;
    static final int CMENU_MARK = 3;
    static final int CMENU_RENAME = 4;
    static final int CMENU_DELETE = 5;
    static final int CMENU_FILE_PROPS = 6;
    static final int CMENU_UNMARK = 7;
    static final int CMENU_OPEN = 8;
    static final int CMENU_SHARE = 9;
    static final int CMENU_SHARE_LINK = 10;

    /**
     * Options menu item ids. They are distinct within this group but repeat CMENU values, for
     * example 0 for both download ids, so the two groups must not be mixed in one menu.
     */
    static final int MENU_DOWNLOAD = 0;
    static final int MENU_UPLOAD = 1;
    static final int MENU_RENAME = 3;
    static final int MENU_DELETE = 4;
    static final int MENU_MKDIR = 5;
    static final int MENU_REFRESH = 6;
    static final int MENU_LOGOUT = 7;
    static final int MENU_PREFERENCES = 8;
    static final int MENU_ABOUT = 9;
    static final int MENU_SELECT_ALL = 10;

    /**
     * Message.what codes that handler acts on. They are public so transfer code running elsewhere
     * can send them.
     */
    public static final int MESSAGE_PROGRESS_TRANSFER_FINISHED = 2;
    public static final int MESSAGE_PROGRESS_ABORT_SUCCESS = 4;
    public static final int MESSAGE_TRANSFER_FAILED = 6;
    public static final int MESSAGE_PROGRESS_DISMISS = 7;
    public static final int MESSAGE_PROGRESS_UPDATE = 8;
    public static final int MESSAGE_PROGRESS_NEW_FILE = 9;
    public static final int MESSAGE_PROGRESS_EMPTY_TRANSFER = 10;
    public static final int MESSAGE_PROGRESS_HIDE = 11;
    public static final int MESSAGE_PROGRESS_SHOW = 12;
    public static final int MESSAGE_PROGRESS_TRANSFER_SKIPPED = 13;

    /**
     * The runtime class name of this chooser
     */
    String NAME = getClass().getName();

    /**
     * The main FTP object, taken from Login
     */
    Ftp ftp = Login.FTP;

    /**
     * Keep track when activity is in foreground, for notification purposes
     */
    boolean inForeground;

    /**
     * Display progress and results of uploads and downloads
     */
    private Dialog progressDialog;
    private ProgressBar progressBar;
    private TextView filename;
    private ImageView progressIcon;
    private TextView percentage;
    private TextView complete;
    private TextView speed;
    private TextView status;
    private TextView eta;
    private TextView elapsed;
    private Button progressButton;

    /**
     * An alert dialog container
     */
    protected AlertDialog errorAlert;

    /**
     * WakeLock
     */
    PowerManager.WakeLock wakeLock;

    /**
     * WifiLock
     */
    WifiManager.WifiLock wifiLock;

    private NumberFormat formatter = Utils.DECIMAL_FORMAT;

    /**
     * A Handler object for UI callbacks from threads
     */
    final Handler handler = new Handler() {

        // Every case except MESSAGE_PROGRESS_DISMISS dereferences progress dialog widgets, which
        // stay null until PROGRESS_DIALOG has been created.
        public void handleMessage(Message msg) {
            switch (msg.what) {

            case MESSAGE_PROGRESS_UPDATE:

                // Bundle keys read here are bytesRead, filesize, kbps, eta and elapsed. A missing
                // long reads as 0.
                long bytesRead = msg.getData().getLong("bytesRead");
                long filesize = msg.getData().getLong("filesize");
                
                // The bar is left alone when the size is zero or unknown, so its max is never set
                // to 0 here.
                if (filesize > 0) {
                    // Scale down sizes that do not fit in an int
                    int div = 1;
                    // ProgressBar only takes ints, so sizes above Integer.MAX_VALUE are divided by
                    // 1000 for both max and progress, which keeps the ratio. Example: filesize
                    // 5,000,000,000 gives max 5,000,000, and bytesRead 2,500,000,000 gives
                    // 2,500,000, a half-full bar.
                    if (filesize > Integer.MAX_VALUE) {
                        div = 1000;
                    }
                    progressBar.setMax((int)(filesize / div));
                    progressBar.setProgress((int)(bytesRead / div));
                }
                
                // The cast truncates rather than rounds. Example: 1,999 of 4,000 bytes shows 49%.
                // A zero size shows 0%.
                percentage.setText((filesize > 0 ? (int) (((double) bytesRead / filesize) * 100) : 0) + "%");

                // Thresholds are binary: 1073741824 is 2^30 and 1048576 is 2^20. Example: filesize
                // 3,221,225,472 with bytesRead 1,610,612,736 shows 1.5 / 3 GB, as formatted by
                // formatter.
                if (filesize > 1073741824L) {
                    String d1 = formatter.format((double) bytesRead / 1073741824L);
                    String d2 = formatter.format((double) filesize / 1073741824L);
                    complete.setText(d1 + " / " + d2 + " GB");
                } else if (filesize > 1048576L) {
                    String d1 = formatter.format((double) bytesRead / 1048576L);
                    String d2 = formatter.format((double) filesize / 1048576L);
                    complete.setText(d1 + " / " + d2 + " MB");
                } else if (filesize > 1024) {
                    // The KB branch uses integer division. Example: 1,500 of 2,048 bytes shows "1
                    // / 2 KB".
                    complete.setText(bytesRead / 1024 + " / " + filesize / 1024 + " KB");
                } else {
                    complete.setText(bytesRead + " / " + filesize + " B");
                }

                // Speed only changes after the first KiB and when kbps is positive. Otherwise the
                // previous text stays.
                if (bytesRead > 1024) {
                    double kbps = msg.getData().getDouble("kbps");
                    if (kbps > 0.0) {
                        speed.setText(formatter.format(kbps) + " KB/s");
                    }
                }

                // An eta of 0, including a missing key, clears the label instead of showing a zero
                // time.
                long seconds = msg.getData().getLong("eta");
                eta.setText(seconds == 0 ? "" : getString(R.string.label_time_eta) + " " + Utils.formatSecondsDescriptive(seconds));

                long elapsedSeconds = msg.getData().getLong("elapsed");
                elapsed.setText(elapsedSeconds == 0 ? "" : getString(R.string.label_time_elapsed) + " " + Utils.formatSeconds(elapsedSeconds));   

                break;

            // Starts one file of a batch. It resets the bar and enables a Cancel button, whose
            // label the click listener reads as a request to abort.
            case MESSAGE_PROGRESS_NEW_FILE:
                String fName = msg.getData().getString("filename");
                filesize = msg.getData().getLong("filesize");
                int totalFiles = msg.getData().getInt("totalfiles");
                int currentFile = msg.getData().getInt("currentfile");
                boolean download = msg.getData().getBoolean("download");

                progressIcon.setImageResource(download ? R.drawable.download : R.drawable.upload);

                progressDialog.setTitle(R.string.dialog_progress_transfer_status);
                progressButton.setText(R.string.button_cancel);
                progressButton.setEnabled(true);

                progressBar.setProgress(0);
                
                // Uses the same scaling as MESSAGE_PROGRESS_UPDATE, so later progress values match
                // this max.
                int div = 1;
                if (filesize > Integer.MAX_VALUE) {
                    div = 1000;
                }

                progressBar.setMax((int)(filesize / div));
                // Secondary progress shows the share of the batch already done, in units of the
                // current file's max. Example: max 1000, totalFiles 4, currentFile 3 gives
                // (1000/4)*2 = 500. When totalFiles is -1 the total is unknown, so the secondary
                // bar is left as it was and the status shows only the current number.
                if (currentFile == 1) {
                    progressBar.setSecondaryProgress(0);
                } else if (totalFiles > -1 && currentFile > 1) {
                    progressBar.setSecondaryProgress((progressBar.getMax() / totalFiles) * (currentFile - 1));
                }
                filename.setText(fName);
                percentage.setText("0%");
                status.setText(currentFile + (totalFiles > -1 ? "/" + totalFiles : ""));
                break;

            case MESSAGE_PROGRESS_DISMISS:
                // Any exception from dismiss is swallowed, so this message is harmless if the
                // dialog is not showing.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }

                break;

            case MESSAGE_TRANSFER_FAILED:
                // Switching the label to OK makes the button and Back dismiss the dialog instead
                // of aborting.
                progressButton.setEnabled(true);
                progressButton.setText(R.string.button_ok);

                progressDialog.setTitle(R.string.dialog_progress_transfer_failed_title);
                filename.setText(R.string.dialog_progress_transfer_failed);

                break;

            case MESSAGE_PROGRESS_TRANSFER_FINISHED:
                progressButton.setEnabled(true);
                progressButton.setText(R.string.button_ok);
                
                progressDialog.setTitle(R.string.dialog_progress_transfer_complete);
                // Both bars are filled, whatever the last reported byte count was.
                progressBar.setSecondaryProgress(progressBar.getMax());
                progressBar.setProgress(progressBar.getMax());
                percentage.setText("100%");

                break;

            case MESSAGE_PROGRESS_ABORT_SUCCESS:
                progressButton.setEnabled(true);
                progressButton.setText(R.string.button_ok);
                progressDialog.setTitle(R.string.dialog_progress_transfer_abort_success);

                break;

            case MESSAGE_PROGRESS_HIDE:
                // hide keeps the dialog and its cached widgets, so MESSAGE_PROGRESS_SHOW can bring
                // it back with its state intact.
                progressDialog.hide();

                break;

            case MESSAGE_PROGRESS_SHOW:
                progressDialog.show();

                break;

            case MESSAGE_PROGRESS_TRANSFER_SKIPPED:
                // Appends the skipped label to whatever file name is currently shown.
                filename.setText(filename.getText() + " " + getString(R.string.label_file_skipped));

                break;

            case MESSAGE_PROGRESS_EMPTY_TRANSFER:
                progressButton.setEnabled(true);
                progressButton.setText(R.string.button_ok);
                progressDialog.setTitle(R.string.dialog_progress_empty_directories);

                break;
            }
        }
    };

    /**
     * Scroll the message log so that its last line is visible
     */
    void adjustScroll() {
        // Overflow is total text height minus view height. Example: 40 lines at 20 px in a 300 px
        // view gives 500, so the view scrolls to y=500. If the text fits (difference below 1),
        // nothing moves.
        int l_nLineCount = mLog.getLineCount();
        int l_nViewHeight = mLog.getHeight();
        int l_nPixelsPerLine = mLog.getLineHeight();
        int l_nDifference = (l_nLineCount * l_nPixelsPerLine) - l_nViewHeight;

        if (l_nDifference >= 1) {
            mLog.scrollTo(0, l_nDifference);
        }
    }

    /**
     * inForeground is false between onStop and onStart, and playNotification reads it to decide
     * whether to notify.
     */
    protected void onStop() {
        super.onStop();
        inForeground = false;
    }

    protected void onStart() {
        super.onStart();
        inForeground = true;
    }

    /**
     * The FTP library calls this on the thread that sent the command. post moves the append onto
     * the UI thread. Sent lines are prefixed "<" and replies ">". Any failure while appending
     * clears the whole log.
     */
    public void protocolCommandSent(final ProtocolCommandEvent event) {
        handler.post(new Runnable() {
            public void run() {
                try {
                    mLog.append("\n<");
                    String s = event.getMessage() == null ? "" : event.getMessage().trim();
                    mLog.append(s);
                } catch (Throwable t) {
                    mLog.setText("");
                }
            }
        });

        // The scroll runs as a separate, later task, after the append above has run, so the line
        // count includes the new text.
        handler.postDelayed(new Runnable() {
            public void run() {
                adjustScroll();
            }
        }, 300);
    }

    /**
     * Mirrors protocolCommandSent, with a ">" prefix for server replies.
     */
    public void protocolReplyReceived(final ProtocolCommandEvent event) {
        handler.post(new Runnable() {
            public void run() {
                try {
                    mLog.append("\n>");
                    String s = event.getMessage() == null ? "" : event.getMessage().trim();
                    mLog.append(s);
                } catch (Throwable t) {
                    mLog.setText("");
                }
            }
        });

        handler.postDelayed(new Runnable() {
            public void run() {
                adjustScroll();
            }
        }, 300);
    }

    /**
     * Show a notification when the activity is not visible
     */
    protected void playNotification() {
        // Null arguments select the default title and the progress dialog's current file name.
        playNotification(null, null);
    }

    /**
     * Show a notification when the activity is in background or the screen is off
     */
    protected void playNotification(final String title, final String message) {
        // isScreenOn is looked up by reflection. Any failure leaves screenOn true, so only
        // inForeground decides.
        boolean screenOn = true;
        
        try {
            Method isScreenOn = PowerManager.class.getDeclaredMethod("isScreenOn");
            screenOn = (Boolean)isScreenOn.invoke(getSystemService(POWER_SERVICE));
        } catch (Throwable t) {
        }
        
        // A notification is posted only when the activity is stopped or the screen is off.
        if (!inForeground || !screenOn) {
            String ns = NOTIFICATION_SERVICE;
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

            // With no title, the ticker shows the transfer-complete text.
            CharSequence tickerText = title == null ? getString(R.string.dialog_progress_transfer_complete) : title;
            Notification notification = new Notification(R.drawable.icon, tickerText, System.currentTimeMillis());
            // FLAG_AUTO_CANCEL removes the notification once it is tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Sound and lights are added only when Login.PLAY_NOTIFICATIONS is set.
            if (Login.PLAY_NOTIFICATIONS) {
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_LIGHTS;
            }

            CharSequence contentTitle = Login.APP_NAME + " - " + tickerText;
            // Without a message this reads the progress dialog's filename view, so PROGRESS_DIALOG
            // must already exist.
            CharSequence contentText = message == null ? filename.getText() : message;

            // Tapping opens Main with FLAG_ACTIVITY_SINGLE_TOP, through a one-shot PendingIntent.
            Intent notificationIntent = new Intent(getApplicationContext(), Main.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent,
                    PendingIntent.FLAG_ONE_SHOT);
            
            notification.setLatestEventInfo(getApplicationContext(), contentTitle, contentText, contentIntent);

            // Id 0 is always used, so each notification replaces the previous one.
            mNotificationManager.notify(0, notification);
        }
    }

    /** Log message TextView */
    private TextView mLog;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Re-reads Login.FTP here, because the field initializer ran when the activity object was
        // constructed.
        ftp = Login.FTP;

        setContentView(R.layout.chooser);

        registerForContextMenu(getListView());

        // The wake and Wi-Fi locks are only created here, not acquired.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "TransferFilesLock");

        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        // wifiLock stays null when no WifiManager is available, so code that uses it must check
        // for null.
        if (wm != null) {
            wifiLock = wm.createWifiLock("TransferFilesWifiLock");
        }

        mLog = (TextView) findViewById(R.id.message_log);

        adjustScroll();

        // Vertical drags on the log scroll it by the gesture distance. onTouch returns the
        // detector's result, so the log consumes only the events the detector handles.
        final GestureDetector gd = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mLog.scrollBy(0, (int) distanceY);
                return true;
            }
        });

        mLog.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gd.onTouchEvent(event);
            }
        });

        // Registration comes last, after mLog is assigned, because the listener callbacks append
        // to mLog.
        ftp.addProtocolCommandListener(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {

        case FILE_NOT_FOUND_DIALOG_CHECK_READ:
            dialog = Utils.showOKAlert(this, getString(R.string.message_file_not_found_title),
                    getString(R.string.message_file_not_found_check_read));
            break;

        case FILE_NOT_FOUND_DIALOG_CHECK_WRITE:
            dialog = Utils.showOKAlert(this, getString(R.string.message_file_not_found_title),
                    getString(R.string.message_file_not_found_check_write));
            break;

        // Both ids share the generic alert. Dismissing it finishes the activity.
        case ERROR_DIALOG:
        case FTP_CONNECTION_CLOSED_DIALOG:

            errorAlert = Utils.showOKAlert(this, getString(R.string.exception_generic_title),
                    getString(R.string.exception_generic));
            errorAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    AbstractFileChooser.this.finish();
                }
            });
            dialog = errorAlert;
            break;

        case PROGRESS_DIALOG:

            // Built once per id. The widget fields cached below stay valid for later shows, and
            // onPrepareDialog resets them each time.
            progressDialog = new Dialog(AbstractFileChooser.this);

            progressDialog.setContentView(R.layout.progress);
            progressDialog.setTitle(R.string.dialog_progress_transfer_status);

            progressBar = (ProgressBar) progressDialog.findViewById(R.id.progress_bar);
            progressBar.setIndeterminate(false);
            // Not cancelable, so Back reaches the key listener below instead of closing the
            // dialog.
            progressDialog.setCancelable(false);
            filename = (TextView) progressDialog.findViewById(R.id.filename);
            progressIcon = (ImageView) progressDialog.findViewById(R.id.image);
            percentage = (TextView) progressDialog.findViewById(R.id.percentage);
            complete = (TextView) progressDialog.findViewById(R.id.complete);
            speed = (TextView) progressDialog.findViewById(R.id.speed);
            status = (TextView) progressDialog.findViewById(R.id.status);
            eta = (TextView) progressDialog.findViewById(R.id.eta);
            elapsed = (TextView) progressDialog.findViewById(R.id.elapsed);

            progressButton = (Button) progressDialog.findViewById(R.id.button);
            progressButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The action follows the label. Cancel aborts the transfer and leaves the
                    // dialog open until a later message changes the label. Any other label
                    // dismisses the dialog and clears all notifications.
                    if (progressButton.getText().equals(getString(R.string.button_cancel))) {
                        ftp.abort();
                    } else {
                        progressDialog.dismiss();
                        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancelAll();
                    }
                }
            });

            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean handled = false;
                    // Back checks for the OK label, the reverse of the button's test, so Back also
                    // dismisses a freshly prepared dialog whose disabled button reads OK. Other
                    // keys return false and get default handling.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (progressButton.getText().equals(getString(R.string.button_ok))) {
                            progressDialog.dismiss();
                            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancelAll();
                        } else {
                            ftp.abort();
                        }

                        handled = true;
                    }

                    return handled;
                }
            });

            dialog = progressDialog;

            break;

        }
        return dialog;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Re-scrolls the log 500 ms after rotation or another configuration change, once the view
        // has its new size.
        handler.postDelayed(new Runnable() {
            public void run() {
                adjustScroll();
            }
        }, 500);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

        case PROGRESS_DIALOG:

            // Resets the dialog to a blank state. The OK button stays disabled until
            // MESSAGE_PROGRESS_NEW_FILE enables Cancel or a final message enables OK.
            progressDialog.setTitle(R.string.dialog_progress_transfer_status);
            progressButton.setText(R.string.button_ok);
            progressButton.setEnabled(false);

            progressBar.setProgress(0);
            progressBar.setSecondaryProgress(0);
            filename.setText("");
            status.setText("");
            speed.setText("");
            complete.setText("");
            percentage.setText("");
            eta.setText("");
            elapsed.setText("");

            break;

        case FTP_CONNECTION_CLOSED_DIALOG: {
            // onCreateDialog creates these with the generic text, so the title and message are set
            // here on each show.
            AlertDialog a = (AlertDialog) dialog;
            a.setTitle(R.string.exception_connection_closed_title);
            a.setMessage(getString(R.string.exception_connection_closed));

            break;
        }
        case ERROR_DIALOG: {
            AlertDialog a = (AlertDialog) dialog;
            a.setTitle(R.string.exception_generic_title);
            a.setMessage(getString(R.string.exception_generic));

            break;
        }
        }
    }

    /**
     * Navigate the selected directory/file
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        F f = (F) l.getItemAtPosition(position);

        // Directories are unchecked so that opening one does not leave it marked. A clicked file
        // keeps the checked state the list gave it.
        if (f instanceof File && ((File) f).isDirectory() || f instanceof FTPFile && ((FTPFile) f).isDirectory()) {
            l.setItemChecked(position, false);
        }
        
        // displayFiles receives every clicked item, file or directory, and updateButtons runs
        // after it.
        displayFiles(f);
        updateButtons();
    }

    abstract void displayFiles(F f);

    abstract void updateButtons();
    
    @SuppressWarnings("unchecked")
    List<F> getCheckedItems() {
        ArrayList<F> files = new ArrayList<F>();
        ListAdapter adapter = getListView().getAdapter();
        SparseBooleanArray arr = getListView().getCheckedItemPositions();
        // The array can hold false entries for positions that were checked and then unchecked, so
        // only true values are kept. Items come back in the array's ascending key order, and the
        // list is empty when nothing is checked.
        for (int i = 0; i < arr.size(); i++) {
            if (arr.valueAt(i)) {
                F f = (F) adapter.getItem(arr.keyAt(i));
                files.add(f);
            }
        }
        return files;
    }

    @Override
    protected void onDestroy() {
        // close runs on a new thread so its network work stays off the UI thread, and any failure
        // is ignored. All notifications are cleared before the activity is torn down.
        new Thread() {
            public void run() {
                try {
                    ftp.close();
                } catch (Exception e) {
                }
            }
        }.start();

        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
        super.onDestroy();
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // On low memory the protocol log is cleared.
        mLog.setText("");
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below Eclair the framework does not call onBackPressed itself, so the first Back press
        // is forwarded to it here. Repeats and other keys go to super.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Subclasses must define Back behaviour. On older platforms onKeyDown routes to this method.
     */
    @Override
    public abstract void onBackPressed();

}
