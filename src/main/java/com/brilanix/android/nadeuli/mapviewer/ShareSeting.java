/*
 * A screen where the user adds, edits and deletes location-sharing groups, picks one in a spinner,
 * and turns sharing on or off. onCreate loads the groups and a packed index-and-flag value from
 * SharedLocationStore, and onResume rebuilds the spinner and button states through refreshUi.
 * Edits change only the in-memory list and raise the changed flag. saveGroups writes the list, the
 * index and the flag back and starts LocShareService while sharing is on. startSharing broadcasts
 * a command, then waits for a reply broadcast or a 75-second timeout, and either one closes the
 * screen.
 */
package com.brilanix.android.nadeuli.mapviewer;

import com.brilanix.android.nadeuli.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import app.storage.SharedLocationStore;

import com.brilanix.android.nadeuli.services.LocShareService;
import com.brilanix.android.nadeuli.util.DialogHelper;
import com.brilanix.android.nadeuli.util.UiHelper;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Settings screen for location-sharing groups. Each group is stored as a SharedLocation with
 * the group name as its title, its password and this device's alias.
 */
public class ShareSeting extends Activity {
    /**
     * The working copy of the stored groups. Edits reach storage only through saveGroups.
     */
    private final ArrayList<SharedLocationStore.SharedLocation> groups = new ArrayList<>();
    /**
     * Tells the dialog's Save button to overwrite the group at selectedIndex (true) or to append a
     * new one (false).
     */
    private boolean editMode = false;
    /**
     * Set by any edit, delete or spinner change and cleared by saveGroups. Back press saves only
     * while it is set.
     */
    private boolean changed = false;
    /**
     * Parallel to groups. updateGroupNames rebuilds it on every refreshUi, and the spinner adapter
     * is built from it.
     */
    private String[] groupNames;
    /**
     * Index into groups. refreshUi resets it to 0 when it runs past the end, for example after a
     * delete.
     */
    private int selectedIndex;
    /**
     * Drives which buttons are enabled. It is also the flag that saveGroups stores, and saveGroups
     * starts the service when it is true.
     */
    private boolean sharing = false;
    private Spinner groupSpinner;
    private Button addButton;
    private Button editButton;
    private Button deleteButton;
    private Button confirmButton;
    private Button stopButton;
    private Button startButton;
    private ProgressBar progressBar;
    /**
     * Created at the end of onCreate. Any message it receives counts as the sharing timeout.
     */
    private Handler timeoutHandler;
    /**
     * Registered only by startSharing. Any matching broadcast ends the wait and closes the screen.
     */
    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgress();
            finish();
        }
    };
    private EditText nameInput = null;
    private EditText passwordInput = null;
    private EditText aliasInput = null;

    /**
     * The notice appears only while "CheckPrivacy" is false, and only the confirm button sets it.
     * Leaving the dialog any other way shows it again on the next open.
     */
    private void showNotice() {
        AlertDialog.Builder builder = DialogHelper.newIconTitledBuilderWithText(this,
                android.R.drawable.ic_dialog_info, "공지 사항");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefs.getBoolean("CheckPrivacy", false)) {
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ShareSeting.this);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("CheckPrivacy", true);
                    editor.apply();
                }
            });
            builder.setMessage("[산길샘] 앱 위치 공유 사용 시 위치를 '그룹 이름'과 '비밀번호'로 암호화하여 서버로 전달합니다.\n" +
                    "서버에서는 '그룹 이름'과 '비밀번호'를 알 수 없으므로 위치를 확인할 수 없습니다.\n" +
                    "그러므로 서버에서는 위치 정보를 수집할 수 없습니다.");
            builder.create().show();
        }
    }

    /**
     * Exact, case-sensitive title match. Only the add path calls it.
     */
    private boolean containsGroup(String name) {
        for (SharedLocationStore.SharedLocation location : groups) {
            if (name.equals(location.title)) {
                return true;
            }
        }
        return false;
    }

    private void updateGroupNames() {
        groupNames = new String[groups.size()];
        int index = 0;
        for (SharedLocationStore.SharedLocation location : groups) {
            groupNames[index] = location.title;
            index++;
        }
    }

    /**
     * Start and stop are enabled only while sharing. The group controls are enabled only while not
     * sharing and the list is non-empty. A new adapter and listener are installed on every call,
     * so the spinner always matches groups.
     */
    private void refreshUi() {
        startButton.setEnabled(sharing);
        stopButton.setEnabled(sharing);
        addButton.setEnabled(!sharing);
        groupSpinner.setEnabled(!sharing && !groups.isEmpty());
        confirmButton.setEnabled(!sharing && !groups.isEmpty());
        editButton.setEnabled(!sharing && !groups.isEmpty());
        deleteButton.setEnabled(!sharing && !groups.isEmpty());
        updateGroupNames();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, groupNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupSpinner.setAdapter(adapter);
        groupSpinner.setOnItemSelectedListener(new SpinnerSelectionListener());
        if (selectedIndex >= groupNames.length) {
            selectedIndex = 0;
        }
        groupSpinner.setSelection(selectedIndex);
    }

    /**
     * Rejects null; more than 30 bytes in the default charset (UTF-8 on Android, so 11 Hangul
     * syllables at 3 bytes each give 33 and fail); any POSIX punctuation such as '-', '_' or '.'
     * (so "my-group" fails); and empty or blank input.
     */
    private boolean isInvalidText(String input) {
        if (input == null)
            return true;
        if (input.getBytes().length > 30)
            return true;
        if (Pattern.matches(".*\\p{Punct}+.*", input))
            return true;
        return Pattern.matches("^\\s*$", input);
    }

    /**
     * The GONE check keeps the receiver from being unregistered twice. This can be reached from
     * the receiver, from the timeout, from back press and from onDestroy, and the receiver is
     * registered only while the bar is visible.
     */
    void hideProgress() {
        if (progressBar.getVisibility() == View.GONE) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        unregisterReceiver(resultReceiver);
    }

    /**
     * The receiver is registered before the broadcast goes out, so a fast reply is not missed.
     * Below API 33, delivery is limited by the app-specific permission string instead of
     * RECEIVER_NOT_EXPORTED.
     */
    void startSharing() {
        progressBar.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, new IntentFilter("NadeuliShareLocAct"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, new IntentFilter("NadeuliShareLocAct"),
                    getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        Intent startIntent = new Intent("NadeuliShareLocSvc");
        startIntent.putExtra("cmd", 81);
        // Limits delivery of the command to this package.
        startIntent.setPackage("com.brilanix.android.nadeuli");
        sendBroadcast(startIntent); //Broadcast the given intent to all interested BroadcastReceivers.
        // If no reply arrives, message 1 fires after 75 s, hides the progress bar and finishes.
        // onDestroy removes it if the reply came first.
        this.timeoutHandler.sendEmptyMessageDelayed(1, 75000L);
    }

    @Override
    protected void onActivityResult(int requestId, int resultCode, Intent data) {
        // Request 0 is the location source settings screen
        super.onActivityResult(requestId, resultCode, data);
        // Sharing is switched on and saved whether or not the user enabled the network provider in
        // settings. The toast is only a warning.
        if (requestId == 0) {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (lm != null && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                Toast.makeText(this, "Network으로 위치를 찾을 수 없습니다.", Toast.LENGTH_LONG).show();
            this.sharing = true;
            saveGroups();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Unchanged groups are not rewritten. hideProgress also unregisters the result receiver if
        // a start request is still waiting.
        if (this.changed) {
            saveGroups();
        }
        hideProgress();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_seting);
        UiHelper.applySystemBarInsets(findViewById(R.id.share_setting_root));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        groupSpinner = findViewById(R.id.group_spinner);
        // The low 16 bits hold the selected index; a value below 65536 means sharing is on
        int position = SharedLocationStore.loadLocations(this, groups);
        // For example, 65538 gives index 2 with sharing off, and 2 gives index 2 with sharing on.
        selectedIndex = position % 65536;
        // An empty group list forces sharing off, whatever was stored.
        sharing = position < 65536 && !groups.isEmpty();
        addButton =  findViewById(R.id.add_button);
        addButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                editMode = false;
                showGroupDialog();
            }
        });
        editButton =  findViewById(R.id.edit_button);
        editButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Skips the dialog when there is no valid selection, since edit mode reads
                // groups.get(selectedIndex).
                if (selectedIndex >= 0 && selectedIndex < groups.size()) {
                    editMode = true;
                    showGroupDialog();
                }
            }
        });
        deleteButton =  findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (selectedIndex < 0 || selectedIndex >= groups.size())
                    return;
                AlertDialog.Builder builder = DialogHelper.newIconTitledBuilderWithText(ShareSeting.this,
                        android.R.drawable.ic_dialog_alert, "공유 그룹 삭제");
                // The message is set after create() so that it can name the currently selected
                // group.
                AlertDialog dialog = builder.setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, deleteConfirmListener).create();
                dialog.setMessage(String.format("공유 그룹 '%s'를 삭제합니다.", groups.get(selectedIndex).title));
                dialog.show();
            }
        });
        this.confirmButton =  findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // If the network provider is off, the user is sent to the location source settings
                // with request 0, and onActivityResult finishes the job. Otherwise sharing is
                // saved as on and the screen closes at once.
                LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                if (lm == null)
                    return;
                if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    ShareSeting.this.startActivityForResult(intent, 0);
                    return;
                }
                sharing = true;
                ShareSeting.this.saveGroups();
                ShareSeting.this.finish();
            }
        });
        this.stopButton =  findViewById(R.id.stop_button);
        stopButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The flag is saved and the service stopped only if sharing was on. refreshUi runs
                // in every case to re-enable the group controls.
                if (sharing) {
                    sharing = false;
                    saveGroups();
                    Intent intent = new Intent(ShareSeting.this, LocShareService.class);
                    stopService(intent);
                }
                refreshUi();
            }
        });
        this.startButton = findViewById(R.id.start_button);
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startSharing();
            }
        });
        progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
        showNotice();
        // Bound to the main looper, so hideProgress and finish run on the UI thread.
        timeoutHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                hideProgress();
                ShareSeting.this.finish();
            }
        };
    }

    @Override
    protected void onDestroy() { hideProgress(); timeoutHandler.removeMessages(1); super.onDestroy();}

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the spinner and button states each time the screen returns, including after the
        // settings screen.
        this.refreshUi();
    }

    /**
     * changed is raised only when the position actually moves, so re-selecting the same index
     * after refreshUi installs a new adapter does not count as an edit.
     */
    public class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (selectedIndex != position) {
                changed = true;
            }
            selectedIndex = position;
        }

        public void onNothingSelected(AdapterView<?> parent) { }
    }

    void showGroupDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.share_group_setting, null);
        AlertDialog.Builder builder = DialogHelper.newTitledBuilderWithText(this, "공유 그룹 설정");
        builder.setView(dialogView);
        nameInput = dialogView.findViewById(R.id.name_input);
        passwordInput = dialogView.findViewById(R.id.password_input);
        aliasInput = dialogView.findViewById(R.id.alias_input);
        nameInput.setSelectAllOnFocus(true);
        passwordInput.setSelectAllOnFocus(true);
        aliasInput.setSelectAllOnFocus(true);
        SharedLocationStore.SharedLocation location;
        // Edit mode pre-fills all three fields from the selected group. Add mode clears only name
        // and password.
        if (editMode) {
            location = groups.get(selectedIndex);
            nameInput.setText(location.title);
            passwordInput.setText(location.password);
            aliasInput.setText(location.alias);
        } else {
            nameInput.setText("");
            passwordInput.setText("");
        }
        builder.setPositiveButton("저장", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // All whitespace is removed before validation, so "my group" is saved as
                // "mygroup".
                String name = nameInput.getText().toString().replaceAll("\\s", "");
                String password = passwordInput.getText().toString().replaceAll("\\s", "");
                String alias = aliasInput.getText().toString().replaceAll("\\s", "");
                String invalidField;
                // The fields are checked in the order name, password, alias, and the toast names
                // only the first one that fails. A failure saves nothing.
                if (isInvalidText(name)) {
                    invalidField = "그룹";
                } else if (isInvalidText(password)) {
                    invalidField = "비밀번호";
                } else if (isInvalidText(alias)) {
                    invalidField = "별명";
                } else {
                    invalidField = null;
                }

                if (invalidField != null) {
                    Toast.makeText(ShareSeting.this, invalidField + "에 부적절한 글자가 있습니다.", Toast.LENGTH_LONG).show();
                    return;
                }

                changed = true;
                // Edit overwrites the selected group in place, and the duplicate-name check runs
                // only for new groups.
                if (editMode) {
                    SharedLocationStore.SharedLocation location = groups.get(selectedIndex);
                    location.title = name;
                    location.password = password;
                    location.alias = alias;
                    location.note = "2";
                } else {
                    if (containsGroup(name)) {
                        Toast.makeText(ShareSeting.this, "'" + name + "' 존재하는 그룹입니다.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    SharedLocationStore.SharedLocation location = new SharedLocationStore.SharedLocation();
                    location.title = name;
                    location.password = password;
                    location.alias = alias;
                    location.note = "2";
                    groups.add(location);
                    // The newly added group becomes the selection, so refreshUi shows it in the
                    // spinner.
                    selectedIndex = groups.size() - 1;
                }

                refreshUi();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("취소", null);
        builder.create().show();
    }

    /**
     * Runs after the user confirms deletion. It checks the index again and moves the selection
     * back to the first group.
     */
    private final android.content.DialogInterface.OnClickListener deleteConfirmListener = new android.content.DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            if (selectedIndex >= 0 && selectedIndex < groups.size()) {
                changed = true;
                groups.remove(selectedIndex);
                selectedIndex = 0;
                refreshUi();
            }
        }
    };

    /**
     * Saves the groups, the index and the sharing flag together. The result is always RESULT_OK
     * (-1), whatever changed. With sharing on, the sharing service is started for the group.
     */
    void saveGroups() {
        SharedLocationStore.saveLocations(this, groups, this.selectedIndex, this.sharing);
        if (sharing)
            startForegroundService(new Intent(this, LocShareService.class));
        changed = false;
        setResult(RESULT_OK, new Intent());
    }
}
