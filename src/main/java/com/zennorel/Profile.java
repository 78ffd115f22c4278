/*
 * Edits one connection profile on a two-tab screen and stores it as its own private
 * SharedPreferences file, named after the session. The list of profile names is kept separately,
 * as one pipe-joined string in the default preferences. onCreate fills each field from the saved
 * instance state first, then from the profile's stored values, then from literal defaults, and
 * onSaveInstanceState writes the same keys back so unsaved edits survive recreation. Saving
 * validates the fields, rejects duplicate names, empties the source preferences file, writes the
 * new file, updates the name list and returns the name in the result intent. A browse dialog lists
 * local files and puts the chosen path into the private key field.
 */
package com.zennorel;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.zennorel.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens to the default preferences only for the "screenOrientation" key; the profile's own file
 * is read and written directly, not observed.
 */
public class Profile extends TabActivity implements OnSharedPreferenceChangeListener {
  /**
   * File being edited: the one named by the incoming "profile" extra, or uniqueName for a new
   * profile. It is cleared on save before the profile's file is written.
   */
  public SharedPreferences preferences;

  private Spinner ftpModes, charset;
  private EditText hostText, userText, passText, portText, privateKeyText;
  private EditText remotePathText, localPathText, sessionName;
  private CheckBox savePassword, passiveC, binaryC;
  private LinearLayout commonTab, extraTab;
  /**
   * Name of the scratch preferences file used while a new profile has no name yet. Its reads fall
   * back to the literal defaults below unless the file holds data.
   */
  private String uniqueName = "A91827364547382910";
  private Dialog browse;
  /**
   * Dialog id passed to showDialog and matched in onCreateDialog.
   */
  private static final int BROWSE_DIALOG = 0;

  @SuppressWarnings("unchecked")
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A non-null bundle lets every lookup below use plain getString/getBoolean with fallbacks. The
    // mode listener also removes its "mode" key from it.
    final Bundle savedInstance;
    if (savedInstanceState == null) {
      savedInstance = new Bundle();
    } else {
      savedInstance = savedInstanceState;
    }

    final Intent intent = getIntent();
    final String profile = intent.getStringExtra("profile");

    setTitle(profile == null ? R.string.label_profile_title_new : R.string.label_profile_title_edit);
    preferences = getSharedPreferences(profile == null ? uniqueName : profile, Context.MODE_PRIVATE);
    SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(this);
    // Registering here and calling the handler once applies the current orientation setting
    // straight away and follows later changes until onDestroy unregisters.
    defPref.registerOnSharedPreferenceChangeListener(this);
    onSharedPreferenceChanged(defPref, "screenOrientation");

    setContentView(R.layout.profile_frame);

    TabHost tabHost = getTabHost();
    final LayoutInflater inflater = (LayoutInflater) tabHost.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // The lookups on extraTab below rely on it being inflated together with commonTab, because the
    // Extra tab may not have been shown yet.
    TabHost.TabContentFactory tabContent = new TabHost.TabContentFactory() {
      @Override
      public View createTabContent(String tag) {
        // Both tab layouts are inflated when the first tab is created
        if (tag.equals("Common")) {
          commonTab = (LinearLayout) inflater.inflate(R.layout.profile1, null);
          extraTab = (LinearLayout) inflater.inflate(R.layout.profile2, null);
          return commonTab;
        }
        return extraTab;
      }
    };
    tabHost.addTab(tabHost.newTabSpec("Common").setIndicator(getString(R.string.label_profile_tab_common)).setContent(tabContent));
    tabHost.addTab(tabHost.newTabSpec("Extra").setIndicator(getString(R.string.label_profile_tab_optional)).setContent(tabContent));

    // Smaller tab indicators on small screens
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    // Example: at density 1.5 the indicators are 50 × 1.5 = 75 px tall, or 40 × 1.5 = 60 px when
    // the screen is under 400 px high.
    int height = 50;
    if (metrics.heightPixels < 400) {
      height = 40;
    }
    float density = getResources().getDisplayMetrics().density;
    tabHost.getTabWidget().getChildAt(0).getLayoutParams().height = (int) (height * density);
    tabHost.getTabWidget().getChildAt(1).getLayoutParams().height = (int) (height * density);

    tabHost.setCurrentTab(savedInstance.getInt("tab", 0));

    portText = (EditText) extraTab.findViewById(R.id.port);
    // The port is stored as an int, default 21, and is turned into text for the field.
    String defaultPort = "" + preferences.getInt("port", 21);
    String saved = savedInstance.getString("port");
    portText.setText(saved == null ? defaultPort : saved);

    sessionName = (EditText) commonTab.findViewById(R.id.session_name);
    String sessionDefault = preferences.getString("session", "");
    saved = savedInstance.getString("session");
    sessionName.setText(saved == null ? sessionDefault : saved);

    final LinearLayout transferModeRow = (LinearLayout) commonTab.findViewById(R.id.transfer_mode_row);
    final LinearLayout privateKeyRow = (LinearLayout) commonTab.findViewById(R.id.private_key_row);
    final TextView labelPassword = (TextView) commonTab.findViewById(R.id.label_password);
    privateKeyText = (EditText) commonTab.findViewById(R.id.text_private_key);
    String keyPathDefault = preferences.getString("keyPath", "");
    saved = savedInstance.getString("keyPath");
    privateKeyText.setText(saved == null ? keyPathDefault : saved);
    // The key password label applies only when a key path is present and the stored mode starts
    // with "SFTP"; otherwise the plain password label is shown.
    if (privateKeyText.getText().length() > 0 && preferences.getString("mode", "").startsWith("SFTP")) {
      labelPassword.setText(R.string.label_key_password);
    } else {
      labelPassword.setText(R.string.label_password);
    }
    privateKeyText.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Tracks edits to the key path. An empty path means plain password, any text means key
        // password, whatever the current mode.
        if (s.length() > 0) {
          labelPassword.setText(R.string.label_key_password);
        } else {
          labelPassword.setText(R.string.label_password);
        }
      }
    });

    Button privateKeyButton = (Button) commonTab.findViewById(R.id.button_private_key_browse);
    privateKeyButton.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        showDialog(BROWSE_DIALOG);
      }
    });

    ftpModes = (Spinner) commonTab.findViewById(R.id.ftp_mode);

    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(Profile.this, R.array.ftp_modes, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    ftpModes.setAdapter(adapter);

    // Restored state beats the stored mode, which defaults to "FTP". Only the SFTP case changes
    // row visibility here; other modes keep the layout's own visibility.
    String modeSelection = preferences.getString("mode", "FTP");
    saved = savedInstance.getString("mode");
    if (saved != null) {
      modeSelection = saved;
    }
    ftpModes.setSelection(adapter.getPosition(modeSelection));
    if (modeSelection.startsWith("SFTP")) {
      transferModeRow.setVisibility(View.GONE);
      privateKeyRow.setVisibility(View.VISIBLE);
    }
    ftpModes.setOnItemSelectedListener(new OnItemSelectedListener() {
      // The spinner reports the initial selection once after setup. Skipping that first call keeps
      // the loaded port instead of replacing it with the mode's default.
      boolean initPhase = true;

      @Override
      public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        if (initPhase) {
          initPhase = false;
          return;
        }
        // After a state restore one more callback is skipped and the "mode" key is dropped, so the
        // restored port survives; selections after that go through normally.
        if (savedInstance.containsKey("mode")) {
          savedInstance.remove("mode");
          return;
        }
        String s = ftpModes.getItemAtPosition(position).toString();
        // The label is reset first, and only the SFTP branch with a non-empty key path switches it
        // back to key password.
        labelPassword.setText(R.string.label_password);        
        // Each pick overwrites the port. Example: a mode starting with "FTPS" gives 990 and shows
        // the transfer row; "SFTP…" gives 22 and shows the key row; anything else gives 21.
        if (s.startsWith("FTPS")) {
          portText.setText("990");
          transferModeRow.setVisibility(View.VISIBLE);
          privateKeyRow.setVisibility(View.GONE);
        } else if (s.startsWith("SFTP")) {
          portText.setText("22");
          transferModeRow.setVisibility(View.GONE);
          privateKeyRow.setVisibility(View.VISIBLE);
          if (privateKeyText.getText().length() > 0) {
            labelPassword.setText(R.string.label_key_password);
          }
        } else {
          portText.setText("21");
          transferModeRow.setVisibility(View.VISIBLE);
          privateKeyRow.setVisibility(View.GONE);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0) {
      }
    });

    hostText = (EditText) commonTab.findViewById(R.id.host);
    String hostDefault = preferences.getString("host", "");
    saved = savedInstance.getString("host");
    hostText.setText(saved == null ? hostDefault : saved);

    userText = (EditText) commonTab.findViewById(R.id.user);
    String userDefault = preferences.getString("user", "");
    saved = savedInstance.getString("user");
    userText.setText(saved == null ? userDefault : saved);

    passText = (EditText) commonTab.findViewById(R.id.password);
    String passwordDefault = preferences.getString("password", "");
    saved = savedInstance.getString("password");
    passText.setText(saved == null ? passwordDefault : saved);

    savePassword = (CheckBox) commonTab.findViewById(R.id.save_password);
    // Restored checkbox state wins, then the stored value, then true.
    boolean flag = savedInstance.getBoolean("savePassword", preferences.getBoolean("savePassword", true));

    savePassword.setChecked(flag);
    // The password field is usable only while "save password" is checked. Save reads the field
    // only when it is enabled, so unchecking stores an empty password.
    passText.setEnabled(savePassword.isChecked());
    savePassword.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        passText.setEnabled(isChecked);
      }
    });

    charset = (Spinner) extraTab.findViewById(R.id.charset);
    ArrayAdapter<CharSequence> charsetAdapter = ArrayAdapter.createFromResource(Profile.this, R.array.charsets, android.R.layout.simple_spinner_item);
    charsetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    charset.setAdapter(charsetAdapter);
    // Charset defaults to UTF-8. The restored or stored name is matched against the spinner's
    // array.
    String charsetDefault = preferences.getString("charset", "UTF-8");
    saved = savedInstance.getString("charset");
    charset.setSelection(charsetAdapter.getPosition(saved == null ? charsetDefault : saved));

    passiveC = (CheckBox) commonTab.findViewById(R.id.passive);
    flag = savedInstance.getBoolean("passive", preferences.getBoolean("passive", true));
    passiveC.setChecked(flag);

    binaryC = (CheckBox) commonTab.findViewById(R.id.binary);
    flag = savedInstance.getBoolean("binary", preferences.getBoolean("binary", true));
    binaryC.setChecked(flag);

    remotePathText = (EditText) extraTab.findViewById(R.id.remote_path);
    String remotePathDefault = preferences.getString("remotePath", "");
    saved = savedInstance.getString("remotePath");
    remotePathText.setText(saved == null ? remotePathDefault : saved);

    localPathText = (EditText) extraTab.findViewById(R.id.local_path);
    String localPathDefault = preferences.getString("localPath", "");
    saved = savedInstance.getString("localPath");
    localPathText.setText(saved == null ? localPathDefault : saved);

    final Button saveButton = (Button) commonTab.findViewById(R.id.save);
    saveButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Remove unallowed file system chars
        String p = sessionName.getText().toString().replaceAll("[\\\\/:\"*?<>|]+", "-");
        String h = hostText.getText().toString();
        String u = userText.getText().toString();
        // The password stays empty when its field is disabled.
        String pw = "";

        if (passText.isEnabled()) {
          pw = passText.getText().toString();
        }

        boolean savePass = savePassword.isChecked();

        String keyPath = privateKeyText.getText().toString();

        String cset = charset.getSelectedItem().toString();

        String ftpMode = ftpModes.getSelectedItem().toString();

        String port = portText.getText().toString();

        boolean passive = passiveC.isChecked();
        boolean binary = binaryC.isChecked();

        String remotePath = remotePathText.getText().toString();
        String localPath = localPathText.getText().toString();

        // A port of ten or more digits does not fit in an int.
        if (p.length() == 0 || h.length() == 0 || port.length() == 0 || port.length() > 9) {
          Utils.showOKAlert(Profile.this, R.string.message_must_have_fields_title, R.string.message_must_have_fields);
        } else {
          // Editing with a new name that no other profile uses is a rename, so the old name leaves
          // the list. A new or renamed profile whose name already exists gets the duplicate alert
          // and nothing is written. Example: editing "home" and renaming it "work" when "work"
          // exists shows the alert; keeping "home" matches neither branch.
          List<String> profiles = getProfiles(Profile.this);
          if (profile != null && !profile.equals(p) && !profiles.contains(p)) {
            profiles.remove(profile);
          } else if (!p.equals(profile) && profiles.contains(p)) { // New or renamed
                                                                   // profile with
                                                                   // duplicate name
            Utils.showOKAlert(Profile.this, R.string.message_duplicate_profile_title, R.string.message_duplicate_profile);
            return;
          }
          // Empties the source file: the scratch file for a new profile, or the old profile's
          // file. When the name is unchanged that is the same file rewritten just below, so the
          // clear is committed before the new values are written.
          preferences.edit().clear().commit();
          SharedPreferences realPref = getSharedPreferences(p, Context.MODE_PRIVATE);
          Editor editor = realPref.edit();
          editor.putString("session", p);
          editor.putString("host", h);
          editor.putString("user", u);
          editor.putString("password", pw);
          editor.putString("keyPath", keyPath);
          editor.putBoolean("savePassword", savePass);
          editor.putString("charset", cset);
          editor.putString("mode", ftpMode);
          // Parsing cannot overflow because the port was limited to nine characters above.
          editor.putInt("port", Integer.parseInt(port));
          editor.putBoolean("passive", passive);
          editor.putBoolean("binary", binary);
          editor.putString("remotePath", remotePath);
          editor.putString("localPath", localPath);
          editor.commit();

          // Adding only when absent keeps names unique; a renamed profile is appended at the end.
          if (!profiles.contains(p)) {
            profiles.add(p);
          }
          setProfiles(Profile.this, profiles);

          // Returns the final, possibly sanitised name to the caller in the same intent that
          // started the screen.
          intent.putExtra("profile", p);
          setResult(RESULT_OK, intent);
          finish();
        }
      }
    });

    final Button cancelButton = (Button) commonTab.findViewById(R.id.cancel);
    cancelButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
      }
    });

    // The Extra tab's buttons forward to the Common tab's, so the save and cancel logic lives in
    // one place.
    Button saveButton2 = (Button) extraTab.findViewById(R.id.save);
    saveButton2.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        saveButton.performClick();
      }
    });

    Button cancelButton2 = (Button) extraTab.findViewById(R.id.cancel);
    cancelButton2.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        cancelButton.performClick();
      }
    });

    // Keeps the soft keyboard hidden when the screen opens.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  }

  /**
   * Writes the same keys onCreate reads back, including the password text whether or not it will
   * be saved.
   */
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (savedInstanceState == null) {
      savedInstanceState = new Bundle();
    }

    savedInstanceState.putInt("tab", getTabHost().getCurrentTab());
    savedInstanceState.putString("port", portText.getText().toString());
    savedInstanceState.putString("session", sessionName.getText().toString());
    savedInstanceState.putString("keyPath", privateKeyText.getText().toString());
    savedInstanceState.putString("mode", ftpModes.getSelectedItem().toString());
    savedInstanceState.putString("host", hostText.getText().toString());
    savedInstanceState.putString("user", userText.getText().toString());
    savedInstanceState.putString("password", passText.getText().toString());
    savedInstanceState.putBoolean("savePassword", savePassword.isChecked());
    savedInstanceState.putString("charset", charset.getSelectedItem().toString());
    savedInstanceState.putBoolean("passive", passiveC.isChecked());
    savedInstanceState.putBoolean("binary", binaryC.isChecked());
    savedInstanceState.putString("remotePath", remotePathText.getText().toString());
    savedInstanceState.putString("localPath", localPathText.getText().toString());
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // "portrait" and "landscape" lock the screen; any other value, including the "auto" default
    // for a missing key, leaves orientation unspecified.
    if (key.equals("screenOrientation")) {
      String value = sharedPreferences.getString(key, "auto");
      if (value.equals("portrait")) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      } else if (value.equals("landscape")) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      } else {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
    case BROWSE_DIALOG:
      browse = new Dialog(this);
      browse.setContentView(R.layout.key_chooser);
      int width = getWindowManager().getDefaultDisplay().getWidth();
      int height = getWindowManager().getDefaultDisplay().getHeight();
      // Sizes the dialog to 95% of display width and 90% of height, e.g. 480×800 gives 456×720.
      browse.getWindow().setLayout((int) (width * .95), (int) (height * .9));
      browse.setTitle(R.string.dialog_browse_key);
      browse.setCancelable(true);

      final TextView headerText = (TextView) browse.findViewById(R.id.header_text);
      final ListView listView = (ListView) browse.findViewById(R.id.list);
      listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

      final File startFile = new File("/sdcard");
      headerText.setText(startFile.getAbsolutePath());

      // The list starts with the sorted entries of "/sdcard", with a ".." entry placed at position
      // 0.
      List<File> files = LocalFileChooser.getFiles(startFile);

      final MyArrayAdapter<File> fileAdapter = new MyArrayAdapter<File>(this, R.layout.listrow, files);
      fileAdapter.sort(LocalFileChooser.sorter);
      fileAdapter.insert(new File(".."), 0);
      listView.setAdapter(fileAdapter);

      listView.setOnItemClickListener(new OnItemClickListener() {
        // Remembers the directory being shown, because the ".." entry is a fixed relative File and
        // cannot give the parent by itself.
        File lastDir = startFile;

        @Override
        public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
          // Only directories trigger navigation; a click on a plain file just marks it as the
          // single checked item. ".." resolves to the parent of lastDir, or to "/" when there is
          // none, e.g. "/sdcard" → "/" and "/" → "/".
          File dir = (File) listView.getItemAtPosition(position);
          if (dir.isDirectory()) {
            if (dir.getName().equals("..")) {
              dir = lastDir.getParentFile();
              if (dir == null) {
                dir = new File("/");
              }
            }
            // Old checked positions would point at the wrong entries once the list is rebuilt.
            listView.clearChoices();

            // Keeps the same ".." object at the top while the rest of the list is replaced by the
            // new directory's sorted entries.
            File up = fileAdapter.getItem(0);
            fileAdapter.clear();
            for (File f : LocalFileChooser.getFiles(dir)) {
              fileAdapter.add(f);
            }
            fileAdapter.sort(LocalFileChooser.sorter);
            fileAdapter.insert(up, 0);
            fileAdapter.notifyDataSetChanged();
            headerText.setText(dir.getAbsolutePath());
            lastDir = dir;
          }
        }
      });

      Button okButton = (Button) browse.findViewById(R.id.ok);
      okButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // Puts the checked entry's absolute path into the key field. That triggers the
          // TextWatcher above, so the password label updates too.
          File f = (File) listView.getItemAtPosition(listView.getCheckedItemPosition());
          privateKeyText.setText(f == null ? "" : f.getAbsolutePath());
          browse.dismiss();
        }
      });
      Button cancelButton = (Button) browse.findViewById(R.id.cancel);
      cancelButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          browse.dismiss();
        }
      });
      return browse;
    default:
      return null;
    }
  }

  protected void onDestroy() {
    super.onDestroy();
    // Pairs with the registration in onCreate.
    PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
  }

  /**
   * Joins profile names in the default preferences; session names have '|' replaced on save so
   * they never contain it.
   */
  private static final String separator = "|";

  public static List<String> getProfiles(Context ctx) {
    String stored = PreferenceManager.getDefaultSharedPreferences(ctx).getString("profiles", "");
    List<String> profiles = new ArrayList<String>();
    // split takes a regex, so the pipe is escaped, and empty pieces are skipped. Example: "a|b|" →
    // [a, b], and a missing key ("") → empty list.
    for (String s : stored.split("\\" + separator)) {
      if (s.length() > 0) {
        profiles.add(s);
      }
    }
    return profiles;
  }

  public static void setProfiles(Context ctx, List<String> profileNames) {
    StringBuffer b = new StringBuffer();
    for (String s : profileNames) {
      // Every name is followed by the separator, including the last, e.g. [a, b] → "a|b|", which
      // getProfiles reads back as [a, b].
      b.append(s).append(separator.charAt(0));
    }
    PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("profiles", b.toString()).commit();
  }
}
