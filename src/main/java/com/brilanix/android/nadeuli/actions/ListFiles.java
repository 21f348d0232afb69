/*
 * Shows a browsable list of the device's folders and files and returns the user's choice to the
 * calling activity as result extras. It runs in one of two modes chosen in onCreate: file picking
 * (single or multiple, with optional suffix filters) or directory picking for the "mapdir" and
 * "pickerdir" actions. showDirectory rebuilds the shared entries list and adapter for a folder,
 * the click listeners and menu handlers read and change that list, and selectedCount ties the
 * checkboxes to the title and the select menu item. onCreate must set up the views and the storage
 * jump entries before its final showDirectory call.
 */
package com.brilanix.android.nadeuli.actions;

import com.brilanix.android.nadeuli.R;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import app.storage.FileMap;

import com.brilanix.android.nadeuli.util.DialogHelper;
import com.brilanix.android.nadeuli.util.StoragePaths;
import com.brilanix.android.nadeuli.util.UiHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

/**
 * The activity's result carries a "path" ending in "/" together with a "files" string, or a "dir"
 * string in "pickerdir" mode; the back key returns RESULT_CANCELED.
 */
public class ListFiles extends Activity {

	/**
	 * Absolute path of the folder on screen; null until the first showDirectory call, which
	 * onPrepareOptionsMenu checks for.
	 */
	private String currentPath = null;

	/**
	 * Rows currently shown, in display order; a row's index here is the list position and the
	 * checkbox tag.
	 */
	private final ArrayList<FileEntry> entries = new ArrayList<ListFiles.FileEntry>();

	/**
	 * Shared ".." row, created once in onCreate and put at the top whenever the parent can be
	 * reached.
	 */
	private FileEntry parentEntry = null;
	/**
	 * Jump rows to the secondary storage card and back; both stay null when no second storage
	 * volume is found, and only one of them is shown at a time.
	 */
	private FileEntry sdCardEntry = null;
	private FileEntry internalEntry = null;

	private TextView pathView;
	private CheckedTextView selectAllBox;

	/**
	 * Number of checked rows, shown in the title when multiSelect is on and used to show or hide
	 * the select menu item.
	 */
	private int selectedCount;

	private boolean multiSelect;
	/**
	 * Lower-case file endings; a file is selectable only if its lowercased name ends with one of
	 * them, so an entry with upper-case letters never matches.
	 */
	String[] suffixFilters;

	SharedPreferences prefs;
	private ListView listView;

	private String action;

	MenuItem selectItem;
	MenuItem setMapDirItem;
	MenuItem newFolderItem;
	private boolean isPickerDir;

	/**
	 * Folder opened first; in file mode it is also the remembered location, which is only
	 * rewritten when the user leaves from a different folder.
	 */
	String startPath;

	/**
	 * Root of the secondary storage volume; a currentPath under it shows the internal-storage jump
	 * row instead of the SD card one.
	 */
	private String externalRoot = null;

	private String inPath;
	ArrayAdapter adapter;

	/**
	 * One list row: a real folder or file, the ".." row, or a storage jump row, told apart by a
	 * non-null path.
	 */
	public static class FileEntry {
		public String label;
		public String detail;
		public boolean isDirectory;

		/*
		 * target directory of the SD card / internal storage jump entries
		 */
		public String path;

		public boolean checked;
		public boolean selectable;

		FileEntry(String label, boolean isDirectory, boolean selectable) {
			this.label = label;
			this.detail = "";
			this.path = null;
			this.checked = false;
			this.isDirectory = isDirectory;
			this.selectable = selectable;
		}

		FileEntry(String label, String detail, boolean isDirectory,
				boolean selectable) {
			this.label = label;
			this.detail = detail;
			this.path = null;
			this.checked = false;
			this.isDirectory = isDirectory;
			this.selectable = selectable;
		}

		/**
		 * Builds a jump row; it counts as a selectable directory, and its non-null path stops the
		 * adapter from adding "/" to its label.
		 */
		FileEntry(String label, String detail, String path) {
			this.label = label;
			this.detail = detail;
			this.path = path;
			this.checked = false;
			this.isDirectory = true;
			this.selectable = true;
		}
	}

	/**
	 * A folder that already exists is opened like a new one; only when mkdirs fails does the view
	 * stay put and a toast appear.
	 */
	private void createFolder(String name) {
		boolean need_refresh = false;
		File file = new File(currentPath + "/" + name);
		if (file.exists() || file.mkdirs()) {
			need_refresh = true;
		} else {
			Toast.makeText(this, "폴더 생성 실패", Toast.LENGTH_LONG).show();
		}
		if (need_refresh) {
			showDirectory(file);
		}
	}

	/**
	 * Rebuilds the rows for folder f: real children first, sorted, then the ".." row and the
	 * storage jump row put in front so they stay at the top.
	 */
	void showDirectory(File f) {
		currentPath = f.getAbsolutePath();
		// On Android 11 and later, folders under primary external storage are listed but nothing
		// in them can be picked or opened, and no ".." row is added.
		boolean deep_path = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
				&& currentPath.startsWith(
						Environment.getExternalStorageDirectory().getPath());
		File[] children = f.listFiles();
		selectedCount = 0;
		// Selection is reset on every folder change because the checked flags belong to the old
		// rows.
		selectAllBox.setChecked(false);
		updateTitle();

		entries.clear();
		// The menu may not exist yet on the first call from onCreate, hence the null check.
		if (selectItem != null)
			selectItem.setVisible(false);
		if (children != null) {
			for (File child : children) {
				String name = child.getName();
				if (child.isDirectory()) {
					entries.add(new FileEntry(name, true, !deep_path));
				} else {
					// In directory picking mode files are always shown greyed out.
					if (isPickerDir) {
						addEntry(child, name, false);
					} else if (suffixFilters != null && !deep_path) {
						final String name_u = name.toLowerCase(Locale.US);
						boolean selectable = false;
						for (String suff : suffixFilters) {
							if (name_u.endsWith(suff)) {
								selectable = true;
								break;
							}
						}
						addEntry(child, name, selectable);
					} else {
						addEntry(child, name, !deep_path);
					}
				}
			}
		}

		entries.sort(new EntryComparator());
		String parent;
		// The parent is offered if it is readable; when it is Android/data, which may not be
		// readable, the grandparent is checked instead, matching the skip done on click.
		if (!deep_path &&
				(parent = new File(currentPath).getParent()) != null) {
			File parentFile = new File(parent);
			if (parentFile.canRead()) {
				entries.add(0, parentEntry);
			} else if (parent.endsWith("/Android/data")) {
				parent = parentFile.getParent();
				if (parent != null && new File(parent).canRead()) {
					entries.add(0, parentEntry);
				}
			}
		}
		if (sdCardEntry != null) {
			if (currentPath.startsWith(externalRoot)) {
				entries.add(0, internalEntry);
			} else {
				entries.add(0, sdCardEntry);
			}
		}

		// The adapter's array is only a snapshot; getView reads entries by position, so the list
		// and adapter must be replaced together.
		ArrayAdapter adapter = new ArrayAdapter(this, R.layout.listitem_check,
				R.id.names, entries.toArray()) {
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {

				if (convertView == null) {
					LayoutInflater inflater = getLayoutInflater();
					convertView = inflater.inflate(R.layout.listitem_check,
							parent, false);
				}
				FileEntry entry = entries.get(position);

				TextView name = convertView.findViewById(R.id.names);
				if (name != null) {
					String label = entry.label;
					// Only real folders get a trailing "/"; jump rows keep their plain label.
					if (entry.isDirectory && entry.path == null) {
						label += "/";
					}
					name.setText(label);
					name.setTextColor(entry.selectable ? Color.WHITE
							: 0xFF808080);
				}

				TextView details = convertView.findViewById(R.id.details);
				if (details != null) {
					details.setText(entry.detail);
				}

				CheckBox cb = convertView.findViewById(R.id.checkBox1);
				if (cb != null) {
					cb.setEnabled(entry.selectable);
					// The position tag is how checkedChangeListener finds the row, since recycled
					// views are reused for other positions.
					cb.setTag(Integer.valueOf(position));
					cb.setChecked(entry.checked);
					cb.setOnCheckedChangeListener(checkedChangeListener);
					// Checkboxes are hidden for folders and in single selection, so only files can
					// be checked.
					if (entry.isDirectory || !multiSelect) {
						cb.setVisibility(View.GONE);
					} else {
						cb.setVisibility(View.VISIBLE);
					}
				}
				return convertView;
			}
		};

		this.adapter = adapter;
		listView.setAdapter(adapter);
		if (isPickerDir)
			invalidateOptionsMenu();
	}

	/**
	 * Sizes use decimal units: 999 gives "999 bytes", 1500 gives "1.50 Kbytes", 2500000 gives
	 * "2.50 Mbytes".
	 */
	void addEntry(File file, String name, boolean selectable) {
		long length = file.length();
		String detail;
		if (length < 1000) {
			detail = String.format(Locale.US, "%d bytes", (int) length);
		} else if (length < 1000 * 1000) {
			detail = String.format(Locale.US, "%.2f Kbytes", (float) length / 1000);
		} else {
			detail = String.format(Locale.US, "%.2f Mbytes", (float) length
					/ (1000 * 1000));
		}
		entries.add(new FileEntry(name, detail, false, selectable));
	}

	void updateTitle() {
		if (pathView != null) {
			String title = currentPath;
			if (multiSelect) {
				title += " [" + selectedCount + "]";
			}
			pathView.setText(title);
		}
	}

	@Override
	public void onBackPressed() {
		Intent result = new Intent();
		setResult(RESULT_CANCELED, result);
		super.onBackPressed();
	}

	/**
	 * Recounts every checked row rather than adding or subtracting one, so the count stays right
	 * however the box was toggled; invalidateOptionsMenu then lets onPrepareOptionsMenu show or
	 * hide the select item.
	 */
	private final CompoundButton.OnCheckedChangeListener checkedChangeListener =

	new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			int selected = 0;
			if (buttonView instanceof CheckBox) {
				CheckBox checkBox = (CheckBox) buttonView;
				int position = (Integer) checkBox.getTag();
				FileEntry entry = entries.get(position);
				entry.checked = isChecked;
				for (FileEntry ent : entries) {
					if (ent.checked) {
						selected++;
					}
				}
				selectedCount = selected;
				updateTitle();
				invalidateOptionsMenu();
			}
		}
	};

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {

			// Position 0 with a non-null path is the storage jump row; it opens its target
			// directly, even on a deep path where other rows are disabled.
			if (sdCardEntry != null && position == 0
					&& entries.get(0).path != null) {
				String ext_path = entries.get(0).path;
				showDirectory(new File(ext_path));
				return;
			}

			FileEntry entry = entries.get(position);
			if (!entry.selectable)
				return;
			String name = entries.get(position).label;
			File name_path;

			// Going up from a folder whose parent is Android/data skips one more level, since that
			// folder may not be listable.
			if (name.equals("..")) {
				name_path = new File(currentPath).getParentFile();
				if (name_path == null) {
					return;
				}
				String path = name_path.getAbsolutePath();
				if (path.endsWith("/Android/data")) {
					name_path = name_path.getParentFile();
					if (name_path == null || !name_path.isDirectory())
						return;
				}

			} else {
				name_path = new File(currentPath, name);
			}

			if (name_path.isDirectory()) {
				String path = name_path.getAbsolutePath();
				// Android/data itself is not listable; go to this app's own folder
				if (path.endsWith("/Android/data")) {
					File child = new File(name_path, "com.brilanix.android.nadeuli");
					if (!child.isDirectory()) {
						return;
					}
					name_path = child;
				}
				showDirectory(name_path);

			} else if (multiSelect || isPickerDir) {
				CheckBox cb = view.findViewById(R.id.checkBox1);
				if (cb != null)
					cb.setChecked(!cb.isChecked());

			} else {
				// Single selection: remembers the folder for next time, returns it and the file
				// name, and closes.
				if (!startPath.equals(currentPath)) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("last_file_loc", currentPath);
					editor.apply();
				}

				Intent result = new Intent();
				result.putExtra("path", currentPath + "/");
				result.putExtra("files", name);
				setResult(RESULT_OK, result);
				finish();
			}
		}

	};

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.listitem_check_d);
		UiHelper.applySystemBarInsets(findViewById(R.id.root_view));

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(R.layout.path_viewer);
		}

		pathView = findViewById(R.id.title);

		Intent intent = getIntent();
		// The "picker_dir" extra picks the mode; multiSelect, suffixFilters and prefs are only set
		// in file mode.
		isPickerDir = intent.getBooleanExtra("picker_dir", false);
		if (isPickerDir) {
			action = intent.getAction();
			startPath = intent.getStringExtra("dir");
			if (startPath == null) {
				startPath = "";
			}
			inPath = intent.getStringExtra("in_path");
		} else {
			action = "";
			multiSelect = intent.getBooleanExtra("multi", false);
			suffixFilters = intent.getStringArrayExtra("suffix");

			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			startPath = prefs.getString("last_file_loc", null);

			if (startPath == null) {
				startPath = StoragePaths.getFilesDir();
			}
		}

		String openPath = startPath;
		// inPath replaces the start folder only when that folder lies on primary external storage.
		if (inPath != null && startPath.startsWith(Environment.getExternalStorageDirectory().getPath())) {
			openPath = inPath;
		}

		File start = new File(openPath);
		// A missing start folder falls back to the file system root.
		if (!start.exists()) {
			start = new File("/");
		}

		parentEntry = new FileEntry("..", true, true);

		listView = findViewById(R.id.list);
		listView.setOnItemClickListener(itemClickListener);

		listView.setItemsCanFocus(true);

		selectAllBox = findViewById(R.id.selectAllBox);
		if (!multiSelect) {
			selectAllBox.setVisibility(View.GONE);
		}

		// Toggles every selectable file, skipping folders and greyed-out files; selectedCount is
		// the number of such files when checking, or zero when clearing.
		selectAllBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean checked = !selectAllBox
						.isChecked();
				selectAllBox.setChecked(checked);
				int selected = 0;
				for (FileEntry entry : entries) {
					if (entry.selectable && !entry.isDirectory) {
						entry.checked = checked;
						selected++;
					}
				}
				if (checked) {
					selectedCount = selected;
				} else {
					selectedCount = 0;
				}
				selectItem.setVisible(selectedCount > 0);
				updateTitle();
				adapter.notifyDataSetChanged();
			}

		});

		// secondary external storage (SD card), if present
		File[] cards = getExternalFilesDirs(null);
		// Index 1 of getExternalFilesDirs is the first secondary volume; entries there may be null
		// when the volume is unavailable.
		if (cards.length > 1 && cards[1] != null) {

			final String extPath = cards[1].getParent();
			if (extPath != null) {
				// The volume root is the text before "/Android": for "/storage/X/Android/data/pkg"
				// it is "/storage/X"; if that root is unreadable, the jump row opens the app's own
				// folder there instead.
				int dataIndex = extPath.indexOf("/Android");
				if (dataIndex > 0) {
					String external_root = extPath.substring(0, dataIndex);
					this.externalRoot = external_root;
					if (!new File(external_root).canRead()) {
						external_root = extPath;
					}

					sdCardEntry = new FileEntry("SD 카드로 이동",
							"[필수]외장 SD 카드 사용을 원할 경우 선택해 주십시오.",
							external_root);

					// The return jump targets inPath, or else the parent of StoragePaths.basePath.
					String internal_path = inPath;
					if (internal_path == null) {
						internal_path = new File(StoragePaths.basePath).getParent();
					}
					internalEntry = new FileEntry("내부 저장소로 이동",
							"내부 저장소 사용을 원할 경우 선택해 주십시오.", internal_path);

				}
			}
		}

		// Must run last, after selectAllBox, listView and the jump rows are set, since
		// showDirectory uses all of them.
		showDirectory(start);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// Each mode inflates its own menu, so only that mode's MenuItem fields are set; the other
		// mode's stay null.
		if (isPickerDir) {
			inflater.inflate(R.menu.filemanager_map_dir, menu);
			setMapDirItem = menu.findItem(R.id.set_map_dir_item);
			newFolderItem = menu.findItem(R.id.new_folder_item);
		} else {
			inflater.inflate(R.menu.filemanager, menu);
			selectItem = menu.findItem(R.id.select_item);
			selectItem.setVisible(false);

		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.select_item) {
			// Returns the checked labels joined by commas, for example "a.gpx,b.gpx", with the
			// folder path given separately.
			if (!startPath.equals(currentPath)) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("last_file_loc", currentPath);
				editor.apply();
			}

			Intent result = new Intent();
			result.putExtra("path", currentPath + "/");

			StringBuilder sb = new StringBuilder();
			for (FileEntry entry : entries) {
				if (entry.checked) {
					if (sb.length() != 0) {
						sb.append(',');
					}
					sb.append(entry.label);
				}
			}
			String joined = sb.toString();
			result.putExtra("files", joined);
			setResult(RESULT_OK, result);
			finish();
		} else if (itemId == R.id.new_folder_item) {
			View view = LayoutInflater.from(this)
					.inflate(R.layout.filename_input, null);
			final EditText inputfile = view.findViewById(R.id.filename);
			inputfile.setText("");

			DialogHelper.newIconTitledBuilder(this, android.R.drawable.ic_dialog_alert, R.string.new_folder_title)
					.setMessage("새 폴더 이름을 입력하여 주십시오")
					.setPositiveButton(
							android.R.string.ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									String folderName = inputfile
											.getText()
											.toString();
									createFolder(folderName);
								}
							})
					.setNegativeButton(
							android.R.string.cancel, null)
					.setView(view).create()
					.show();

			return true;
		} else if (itemId == R.id.set_map_dir_item) {
			// "mapdir" asks before saving the folder in preferences and FileMap.baseDir;
			// "pickerdir" returns the folder straight away as "dir".
			if (action.equals("mapdir")) {
				DialogHelper.newIconTitledBuilder(this, android.R.drawable.ic_dialog_alert,
								android.R.string.dialog_alert_title)
						.setMessage(
								"지도 저장 위치를\n" + "'" + currentPath
										+ "'" + "로 변경하시겠습니까?\n" + "기존 지도는 새 Folder로 이동 되지 않습니다.")
						.setPositiveButton(
								android.R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {

										SharedPreferences.Editor editor = PreferenceManager
												.getDefaultSharedPreferences(ListFiles.this)
												.edit();
										editor.putString(
												"mapdir",
												currentPath);
										editor.apply();

										FileMap.baseDir = currentPath;
										finish();
									}
								})
						.setNegativeButton(
								android.R.string.cancel, null)
						.create().show();

			} else if (action.equals("pickerdir")) {
				Intent result = new Intent();
				result.putExtra("dir", currentPath);
				setResult(RESULT_OK, result);
				finish();
			}
			return true;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (isPickerDir) {
			if (currentPath != null) {
				File dir = new File(currentPath);
				// Both items need a writable folder; the set item is also hidden when the start
				// folder is the current folder with a trailing "/".
				setMapDirItem.setVisible(dir.canWrite()
						&& !startPath.equals(currentPath + "/"));
				newFolderItem.setVisible(dir.canWrite());

			}
		} else {
			selectItem.setVisible(selectedCount > 0);
		}
		return true;
	}

	/**
	 * Orders folders before files, then selectable before greyed-out rows, then by name ignoring
	 * case, so "b" comes before "C".
	 */
	static class EntryComparator implements Comparator {
		public int compareEntries(FileEntry o1, FileEntry o2) {
			String filename1 = o1.label;
			String filename2 = o2.label;
			if (o1.isDirectory) {
				if (!o2.isDirectory)
					return -1;
			} else {
				if (o2.isDirectory)
					return 1;
			}
			if (o1.selectable) {
				if (!o2.selectable)
					return -1;
			} else {
				if (o2.selectable)
					return 1;
			}
			return filename1.compareToIgnoreCase(filename2);
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareEntries((FileEntry) o1, (FileEntry) o2);
		}
	}

}
