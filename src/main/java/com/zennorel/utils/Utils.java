/*
 * Static helpers that format byte sizes, durations and chmod-style permission strings, join and
 * split slash-separated paths and file names, build bare FTPFile entries, show OK dialogs and make
 * text in a TextView clickable. The methods do not call each other except the two showOKAlert
 * overloads, and the only shared state is the format constants below.
 */
package com.zennorel.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.zennorel.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

import org.apache.commons.net.ftp.FTPFile;

public class Utils {

	public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#0.00");
	public static final DateFormat SHORT_DATE_FORMAT = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	public static final DateFormat MEDIUM_DATE_FORMAT = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

	// Unix permission bits as used by chmod
	private final static int U_READ = 1 << 8;	// user read
	private final static int U_WRITE = 1 << 7;	// user write
	private final static int U_EXECUTE = 1 << 6;	// user execute
	private final static int G_READ = 1 << 5;	// group read
	private final static int G_WRITE = 1 << 4;	// group write
	private final static int G_EXECUTE = 1 << 3;	// group execute
	private final static int O_READ = 1 << 2;		// others read
	private final static int O_WRITE = 1 << 1;	// others write
	private final static int O_EXECUTE = 1 << 0;	// others execute

	/**
	 * Resolves both string resource ids, then delegates to the String overload.
	 */
	public static AlertDialog showOKAlert(Context context, int title, int msg) {
		return showOKAlert(context, context.getString(title), context.getString(msg));
	}

	/**
	 * The OK button has no listener, so clicking it only dismisses the dialog; the dialog is
	 * returned already shown.
	 */
	public static AlertDialog showOKAlert(Context context, String title, String msg) {
		AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(msg)
			.setPositiveButton(R.string.button_ok, null)
			.show();
		return dialog;
	}

	public static String getPermissions(boolean u_read, boolean u_write, boolean u_exec, boolean g_read, boolean g_write, boolean g_exec,
											boolean o_read, boolean o_write, boolean o_exec) {
		// Each flag owns a distinct bit, so XOR here sets it just as OR would.
		int bits = 0;
		if (u_read) bits ^= U_READ;
		if (u_write) bits ^= U_WRITE;
		if (u_exec) bits ^= U_EXECUTE;
		if (g_read) bits ^= G_READ;
		if (g_write) bits ^= G_WRITE;
		if (g_exec) bits ^= G_EXECUTE;
		if (o_read) bits ^= O_READ;
		if (o_write) bits ^= O_WRITE;
		if (o_exec) bits ^= O_EXECUTE;

		// The octal digits are re-read as a decimal int so DecimalFormat can pad them, e.g. owner
		// rw plus group and others r gives 420, then "644"; group execute alone gives 8, then
		// "10", then "010".
		String sbits = Integer.toOctalString(bits);
		bits = Integer.parseInt(sbits);

		NumberFormat formatter = new DecimalFormat("000");
		return formatter.format(bits);
	}

	/**
	 * Divides while the value is strictly above 1024, so exactly 1024 stays "1024.00 B" while 1536
	 * becomes "1.50 KB".
	 */
	public static String formatSize(long size) {
		double dsize = size;
		String unit = " B";
		if (dsize > 1024) {
			dsize = dsize / 1024;
			unit = " KB";
		}
		if (dsize > 1024) {
			dsize = dsize / 1024;
			unit = " MB";
		}
		if (dsize > 1024) {
			dsize = dsize / 1024;
			unit = " GB";
		}
		return DECIMAL_FORMAT.format(dsize) + unit;
	}

	public static String formatSecondsDescriptive(long seconds) {
		int h = (int) (seconds / 3600);
		int m = (int) ((seconds / 60) % 60);
		int s = (int) (seconds % 60);
		
		// Rounds minutes up once more than 30 seconds remain, e.g. 155s gives m=2 and s=35, so the
		// result is "~3m ".
		if (m > 0 && s > 30) {
		  m++;
		}

		String hs = h == 0 ? "" : (h + "h ");
		String ms = (m == 0 && h == 0) ? "" : (m + "m ");
		String ss = s + "s ";
		
		// Once an hour or minute shows, seconds are dropped; below a minute the seconds fall into
		// coarse buckets, e.g. 7s returns "<10s". With hours and no minutes the result keeps "0m
		// ", e.g. 3600 gives "~1h 0m ".
		if (h > 0 || m > 0) {
		  ss = "";
		} else if (s < 1) {
		  return "0s";
		} else if (s < 5) {
		  return "<5s";
		} else if (s < 10) {
		  return "<10s";
		} else if (s < 20) {
		  return "<20s";
		} else if (s < 30) {
		  return "<30s";
		} else if (s < 40) {
		  return "<40s";
		} else if (s < 60) {
		  return "<60s";
		}
		
		return "~"+hs + ms + ss;
	}

	/**
	 * Zero-pads every shown part, e.g. 3725 gives "01h 02m 05s" and 65 gives "01m 05s"; hours and
	 * minutes are left out only while they are leading zeros.
	 */
	public static String formatSeconds(long seconds) {
		int h = (int) (seconds / 3600);
		int m = (int) ((seconds / 60) % 60);
		int s = (int) (seconds % 60);

		String hs;
		String ms;
		String ss;

		if (h == 0) {
			hs = "";
		} else if (h < 10) {
			hs = "0"+h+"h ";
		} else {
			hs = h + "h ";
		}

		if (m == 0 && h == 0) {
			ms = "";
		} else if (m < 10) {
			ms = "0"+m+"m ";
		} else {
			ms = m + "m ";
		}

		if (s < 10) {
			ss = "0"+s+"s";
		} else {
			ss = s + "s";
		}

		return hs+ms+ss;
	}

	/**
	 * Keeps the leading slash, e.g. "/a/b" gives "/b"; "/" and strings without a slash come back
	 * as they are.
	 */
	public static String getLastDir(String path) {
		if (!path.equals("/") && path.indexOf("/")!=-1) {
			return path.substring(path.lastIndexOf("/"));
		}

		return path;
	}

	/**
	 * Sets only the name and type on a new FTPFile; no other fields are filled in.
	 */
	public static FTPFile makeFTPFile(String name, int type) {
		FTPFile file = new FTPFile();
		file.setName(name);
		file.setType(type);
		return file;
	}

	public static boolean isFullPath(String s) {
		return s.startsWith("/");
	}

	public static String getFullPath(String parent, String dir) {
		/* Going up from a top-level directory leads to the root */
		if (dir.equals("..") && parent.lastIndexOf("/")==0)
			return "/";
		
		// ".." cuts the last segment, e.g. "/a/b" gives "/a"; otherwise the name is appended, and
		// a root parent adds no second slash, so "/" with "x" gives "/x".
		return (dir.equals("..")) ? parent.substring(0, parent.lastIndexOf("/"))
						: (parent.equals("/") ? "" : parent) + ("/") + (dir);
	}
	
	public static void linkify(TextView textview, String link, String decodedLink, int start) {
		CharSequence text = textview.getText();
		String string = text.toString();
		ClickableSpan span = new URLSpan(decodedLink);
		// Finds the first match at or after start; the span then opens decodedLink, not the shown
		// text. If there is no match the view is left unchanged.
		final int p_s = string.indexOf(link, start);
		final int p_e = p_s + link.length();
		if (p_s != -1) {
			if (text instanceof Spannable) {
				((Spannable) text).setSpan(span, p_s, p_e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				// Non-spannable text is copied into a SpannableString and set back on the view,
				// because the span cannot be attached in place.
				SpannableString s = SpannableString.valueOf(text);
				s.setSpan(span, p_s, p_e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				textview.setText(s);
			}
			MovementMethod m = textview.getMovementMethod();
			// Without LinkMovementMethod the URLSpan would not respond to clicks.
			if ((m == null) || !(m instanceof LinkMovementMethod)) {
				textview.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
	}
	
	public static String getBasename(String s) {
    // Splits at the last dot, so "a.tar.gz" gives "a.tar"; ".bashrc" gives an empty basename.
    int dotPos = s.lastIndexOf('.');

    if (dotPos > -1) {
      return s.substring(0, dotPos);
    } else {
      return s;
    }
  }

  /**
   * The extension excludes the dot: "a.tar.gz" gives "gz", and a name without a dot gives "".
   */
  public static String getExtension(String s) {
    int dotPos = s.lastIndexOf('.');

    if (dotPos > -1) {
      return s.substring(dotPos + 1);
    } else {
      return "";
    }
  }
}
