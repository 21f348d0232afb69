/*
 * Runs the app's settings screen. The activity hosts a root preference fragment, and the other
 * nested fragment classes each bind one preference XML to listeners that keep summaries in sync
 * with the default SharedPreferences. Each fragment stores its Context in onAttach before
 * onCreatePreferences uses it. Change listeners update a summary as soon as the user edits a
 * value, and onResume rebuilds the summaries from stored values. The static alarmFlags and
 * selectedMapDirIndex fields are shared state between listeners and dialogs, and the static
 * helpers for map folders and A-GPS injection can be called with any Context.
 */
package com.brilanix.android.nadeuli.mapviewer;

import com.brilanix.android.nadeuli.R;
import app.map.MapSettingsFragment;
import app.map2.OfflineMapFiles;
import app.storage.FileMap;
import geo.map.MapProviderRegistry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Criteria;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.brilanix.android.nadeuli.actions.ListFiles;
import com.brilanix.android.nadeuli.services.GPSLoggerService;
import com.brilanix.android.nadeuli.services.LocAlarmService;
import com.brilanix.android.nadeuli.services.LocShareService;
import com.brilanix.android.nadeuli.services.LocTraceService;
import com.brilanix.android.nadeuli.util.DialogHelper;
import com.brilanix.android.nadeuli.util.ErrorLogger;
import com.brilanix.android.nadeuli.util.StoragePaths;
import com.brilanix.android.nadeuli.util.UiHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Only sets up the content view and the root fragment; every setting is read and written by the
 * fragment classes through SharedPreferences.
 */
public class ApplicationPreferenceActivity extends AppCompatActivity {

	// bit flags of alarm settings changed in this screen
	public static int alarmFlags; 

	// index selected in the map save directory dialog
	static int selectedMapDirIndex;

	/**
	 * Returns the result of the XTRA injection command only; the time injection result is just
	 * shown in a toast. It returns false without sending anything when the connectivity or
	 * location service is missing or no network is active.
	 */
	public static boolean injectAgpsData(Context context, boolean verbose) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;

		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is connected, so nothing is sent and
		// verbose callers get a toast asking for a connection.
		if (info == null) {
			if (verbose) Toast.makeText(context, "네트웤 연결이 필요합니다.", Toast.LENGTH_LONG).show();
			return false;
		}

		Criteria c = new Criteria();
		c.setAccuracy(Criteria.ACCURACY_FINE);
		c.setPowerRequirement(Criteria.POWER_HIGH);

		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null)
			return false;

		Bundle waste = new Bundle();
		// These GPS provider extra commands return whether the provider accepted the request, not
		// whether the download finished.
		boolean res = lm.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", waste);
		if (verbose) Toast.makeText(context, "GPS assist data download " + (res ? "success" : "fail"), Toast.LENGTH_SHORT).show();
		boolean timeRes = lm.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", waste);
		if (verbose) Toast.makeText(context, "time_injection " + (timeRes ? "success" : "fail"), Toast.LENGTH_SHORT).show();
		return res;
	}

	/**
	 * Searches depth-first, in listing order, and returns the first hit. For a mapinfo.dat file it
	 * returns the grandparent folder, so /x/maps/seoul/mapinfo.dat gives /x/maps. For a .mbtiles
	 * file it returns the folder that holds it, so /x/maps/a.mbtiles also gives /x/maps.
	 */
	static String findMapDirInFiles(File d) {
		File[] files = d.listFiles();
		// listFiles returns null for an unreadable folder or a plain file; that branch is skipped
		// and the search falls through to null.
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					String s = findMapDirInFiles(f);
					if (s != null)
						return s;
				} else {
					String fname = f.getName();
					if ("mapinfo.dat".equals(fname)) {
						File parent = f.getParentFile();
						return (parent != null) ? parent.getParent() : null;
					} else if (fname.endsWith(".mbtiles")) {
						return f.getParent();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Builds the candidate map folders, preselects the one that matches the current map folder,
	 * and on OK writes "mapdir", reinitializes FileMap and refreshes the summary of the given
	 * preference. Tapping a row only moves the radio selection.
	 */
	static void showMapSaveDirDialog(final Context ctx, final Preference pref) {
		ArrayList<MapSaveDir> alist = new ArrayList<MapSaveDir>(4);
		File[] extfiles = ctx.getExternalFilesDirs(null);
		// Before Android 11 the shared storage root is offered, but only if it is writable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			File extdir = Environment.getExternalStorageDirectory();
			if (extdir.canWrite()) {
				alist.add( new MapSaveDir("내부 저장소", null,
	                extdir + "/Nadeuli/maps"));
	    	}
		}
		// getExternalFilesDirs lists the app-specific folder on primary storage first, so this
		// entry is always present.
		File intdir = extfiles[0];
		alist.add( new MapSaveDir("내부 저장소(앱전용)", "주의:앱 삭제시 지도도 같이 삭제됨",
				intdir + "/maps"));
		// A second entry is the app-specific folder on a removable volume; the entry is null while
		// that volume is unmounted, so it is skipped.
		if (extfiles.length > 1 && extfiles[1] != null) {
			String path = extfiles[1].getPath();
			// Cuts the app-specific path back to the volume root, for example
			// /storage/XXXX/Android/data/pkg/files gives /storage/XXXX, and then appends
			// /Nadeuli/maps.
			int i = path.indexOf("/Android");
			if (i > 0) {
				path = path.substring(0, i);
				File extdir = new File(path, "/Nadeuli/maps");
				// From Android 11 the SD folder is always listed; before that it is listed only if
				// it already exists, and it is labelled read-only.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					alist.add( new MapSaveDir("SD 카드", null, extdir.getPath()));
				} else if (extdir.isDirectory()) {
					alist.add( new MapSaveDir("SD 카드", "읽기 전용", extdir.getPath()));
				}
			}
			File extdir2 = extfiles[1];
			// An existing map folder found anywhere under the app's SD folder is preferred;
			// otherwise a maps folder inside it is proposed.
			path = findMapDirInFiles(extdir2);
			if (path == null)
				path = extdir2 + "/maps";
			alist.add( new MapSaveDir("SD 카드(앱전용)", "주의:앱 삭제시 지도도 같이 삭제됨", path));
		}
    	
		final MapSaveDir[] mapSaveDirs = alist.toArray(new MapSaveDir[0]);
		selectedMapDirIndex = -1;
		String dir = StoragePaths.getMapDir(ctx);
		if (dir != null) {
			// compare without the last two characters
			dir = dir.substring(0, dir.length() - 2) ;
			// The first candidate whose path starts with the trimmed stored folder is preselected;
			// when nothing matches, the index stays -1 and no radio is checked.
			for (int i = 0; i < mapSaveDirs.length; ++i) {
				if (mapSaveDirs[i].path.startsWith(dir)) {
					selectedMapDirIndex = i;
					break;
				}
			}
		}
		// Rows are rebuilt from selectedMapDirIndex each time they are drawn, so a row scrolled
		// back into view shows the current choice. The cast requires ctx to be an Activity.
		ListAdapter adapter = new ArrayAdapter<MapSaveDir>(ctx, R.layout.map_dir_item, mapSaveDirs) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) {
					android.app.Activity act = (android.app.Activity) ctx;
					view = act.getLayoutInflater().inflate(R.layout.map_dir_item, parent, false);
				}

				TextView tv1 = view.findViewById(android.R.id.text1);
				MapSaveDir msd = mapSaveDirs[position];
				tv1.setText(msd.name);

				TextView tv2 = view.findViewById(android.R.id.text2);
				String desc = msd.desc;
				// A null description hides the second line entirely, so entries without a warning
				// take a single line.
				if (desc != null) {
					tv2.setText(desc);
					tv2.setVisibility(View.VISIBLE);
				} else {
					tv2.setVisibility(View.GONE);
				}
				RadioButton rb = view.findViewById(R.id.map_dir_radio);
				rb.setChecked(selectedMapDirIndex == position);

				return view;
			}
		};

		final AlertDialog.Builder alert = DialogHelper.newTitledBuilderWithText(ctx, "지도 저장 위치 선택");
		// No click listener is passed here. The list view gets its own listener after create(), so
		// a tap only moves the selection and the dialog stays open until OK or cancel.
		alert.setAdapter(adapter, null);
		alert.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Pressing OK with nothing selected stores nothing and leaves the summary
				// unchanged.
				if (selectedMapDirIndex >= 0 && selectedMapDirIndex < mapSaveDirs.length) {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
					String dir = mapSaveDirs[selectedMapDirIndex].path;
					editor.putString("mapdir", dir);
					editor.apply();
					// FileMap is reinitialized only after the new path has been stored, and the
					// summary then shows what StoragePaths reports, not the raw list entry.
					FileMap.init(ctx);
					pref.setSummary(StoragePaths.getMapDir(ctx));
				}
			}
		});
		alert.setNegativeButton( android.R.string.cancel, null);

		final AlertDialog dialog = alert.create();
		dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped row's radio is checked directly, because the adapter is not notified
				// of the change.
				RadioButton rb = view.findViewById(R.id.map_dir_radio);
				rb.setChecked(true);
				if (selectedMapDirIndex >= 0 && selectedMapDirIndex < mapSaveDirs.length) {
					// getChildAt takes an index among the visible child views, not an adapter
					// position, so the adapter position is shifted by the first visible one; a row
					// off screen has no view and is redrawn from selectedMapDirIndex.
					ListView lv = dialog.getListView();
					View oldview = lv.getChildAt(selectedMapDirIndex - lv.getFirstVisiblePosition());
					if (oldview != null) {
						rb = oldview.findViewById(R.id.map_dir_radio);
						rb.setChecked(false);
					}
				}
				// The new index is recorded last; the lines above still need the old index to find
				// the previous row.
				selectedMapDirIndex = position;
			}
		});
		dialog.show();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_activity);

		// Insets are applied to the same container that the fragment is placed in.
		UiHelper.applySystemBarInsets(findViewById(R.id.settings_container));

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.settings_container, new RootFragment())
				.commit();
    }

	/**
	 * Shows the top-level preferences. Only the map folder entry is wired here, to open the folder
	 * dialog with this fragment's context.
	 */
	public static class RootFragment extends PreferenceFragmentCompat {

        private Context mContext;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            mContext = context;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);

            Preference pref = findPreference("mapdir");
			if (pref != null) {
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						showMapSaveDirDialog(mContext, preference);
						return true;
					}
				});
			}
        }
		/**
		 * Refreshes the folder summary whenever the screen returns, so it matches the current map
		 * folder.
		 */
		@Override
		public void onResume() {
			super.onResume();
			Preference pref1 = findPreference("mapdir");
			if (pref1 != null) {
				pref1.setSummary(StoragePaths.getMapDir(mContext));
			}
		}
    }
	
	/**
	 * Custom time and distance can be edited only while precision holds the value "0"; every other
	 * value disables both fields.
	 */
	public static class GpsFragment extends PreferenceFragmentCompat {

		private Context mContext;
		private SharedPreferences mSharedPreferences;
		private ListPreference precision;
		private EditTextPreference ctime, cdist;

		/**
		 * value is the stored string of the list preference. Integer.toString(0) gives "0", so "2"
		 * disables the custom fields and "0" enables them.
		 */
		private void setEnabledCustomValues(Object value) {
			boolean enabled = Integer.toString(0).equals(value);
			ctime.setEnabled(enabled);
			cdist.setEnabled(enabled);
		}

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			mContext = context;
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

			setPreferencesFromResource(R.xml.gps_preferences, rootKey);

			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			precision = findPreference("precision");
			ctime= findPreference("customprecisiontime");
			cdist= findPreference("customprecisiondistance");
			Object o = precision.getValue();
			setEnabledCustomValues(o);
			precision.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The new value is parsed as an index into the entries, so the list values
					// must be "0", "1", and so on, in entry order; for example "1" shows
					// entries[1].
					int index = Integer.parseInt(newValue.toString());
					CharSequence[] entries = precision.getEntries();
					precision.setSummary(entries[index].toString());
					// Passes the raw new value, because the preference still holds the old value
					// until this listener returns true.
					setEnabledCustomValues(newValue);
					return true;
				}
			});
			ctime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					preference.setSummary(newValue.toString()+"초");
					return true;
				}
			});
			cdist.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					preference.setSummary(newValue.toString()+"m");
					return true;
				}
			});
		}

		@Override
		public void onResume() {
			super.onResume();
			// Falls back to index 2 both when nothing is stored and when the stored index lies
			// outside the entries, so entries[index] cannot overflow.
			int index = UiHelper.getIntPreference(mSharedPreferences, "precision", 2);
			CharSequence[] entries = precision.getEntries();
			if (index < 0 || index >= entries.length)
				index = 2;
			precision.setSummary(entries[index].toString());
			// The defaults "1" and "30" only affect what is shown; nothing is written back.
			ctime.setSummary(mSharedPreferences.getString("customprecisiontime", "1")+"초");
			cdist.setSummary(mSharedPreferences.getString("customprecisiondistance", "30")+"m");
		}
	}

	/**
	 * Plain holder for one dialog row: display name, optional warning line (null hides it) and the
	 * folder path stored as "mapdir".
	 */
	static class MapSaveDir {
		public String name, desc, path;

		public MapSaveDir(String name, String desc, String path) {
			this.name = name; this.desc = desc; this.path = path;
		}
	}

	/**
	 * Holds one-shot actions: full reset, A-GPS refresh, and shortcuts to the system app-info and
	 * battery-optimization screens.
	 */
	public static class EtcFragment extends PreferenceFragmentCompat {

        private Context mContext;
		private SharedPreferences mSharedPreferences;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            mContext = context;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            setPreferencesFromResource(R.xml.etc_preferences, rootKey);
			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

			Preference pref = findPreference("clear_setting");
			if (pref != null) {
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						AlertDialog.Builder ad = DialogHelper.newBuilder(mContext);
						ad.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Both the default preferences and the "mapviewer.NMapViewer" file
								// are cleared. commit() writes to disk synchronously, so the
								// cleared state is saved before System.exit ends the process.
								SharedPreferences.Editor editor = mSharedPreferences.edit();
								editor.clear();
								editor.apply();
								editor.commit();
								SharedPreferences pref2 = mContext.getSharedPreferences("mapviewer.NMapViewer", MODE_PRIVATE);
								editor = pref2.edit();
								editor.clear();
								editor.apply();
								editor.commit();
								// Two app-private files are deleted and the four location services
								// are stopped, so nothing keeps running with the wiped settings.
								mContext.deleteFile("GPSLoggerService");
								mContext.deleteFile("shareloc.txt");
								mContext.stopService(new Intent(mContext, LocShareService.class));
								mContext.stopService(new Intent(mContext, LocAlarmService.class));
								mContext.stopService(new Intent(mContext, LocTraceService.class));
								mContext.stopService(new Intent(mContext, GPSLoggerService.class));
								// The flag is raised before the process exits, for code that
								// checks MapSettingsFragment.prefsChanged.
								MapSettingsFragment.prefsChanged = true;
								System.exit(0);
							}
						});
						ad.setNegativeButton( android.R.string.cancel, null);
						ad.setMessage("모든 설정을 초기화 하시겠습니까?");
						AlertDialog alert = ad.create();
						alert.show();
						return true;
					}
				});
			}
			Preference pref2 = findPreference("clear_agps");
			if (pref2 != null) {
				pref2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						AlertDialog.Builder ad = DialogHelper.newBuilder(mContext);
						ad.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Shows toasts for each step, then closes the settings activity
								// whatever the result was; getActivity() is null once the fragment
								// is detached.
								injectAgpsData(mContext, true);
								android.app.Activity act = getActivity();
								if (act != null)
									act.finish();
							}
						});
						ad.setNegativeButton( android.R.string.cancel, null);
						ad.setMessage("A-GPS 데이터를 초기화 하시겠습니까?\n(인터넷 연결이 필요함)");
						AlertDialog alert = ad.create();
						alert.show();
						return true;
					}
				});
			}
			
			Preference perm = findPreference("permission");
			if (perm != null) {
				perm.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						try {
							// Opens the system app-details page for this package. Any failure,
							// such as no activity handling the intent, is only logged, and the
							// click still counts as handled.
							Intent pintent = new Intent(
									Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
									.setData(Uri.parse("package:" + mContext.getPackageName()));
							startActivity(pintent);
						} catch (Exception e) {
							ErrorLogger.logException(e);
						}
						return true;
					}
				});
			}
			Preference ignore_battery = findPreference("ignore_battery");
			if (ignore_battery != null) {
				ignore_battery.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						try {
							// Opens the system list of battery-optimization exemptions, not a
							// request for this app alone; failures are only logged.
							Intent pintent = new Intent(
									Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
							startActivity(pintent);
						} catch (Exception e) {
							ErrorLogger.logException(e);
						}
						return true;
					}
				});
			}
        }
		@Override
		public void onResume() {
			super.onResume();
		}
    }

	/**
	 * Gives the line-width summary a "dp" suffix and shows the TTS interval through set_summary,
	 * both on change and on resume.
	 */
	public static class TrackFragment extends PreferenceFragmentCompat {

		private Context mContext;
		private SharedPreferences mSharedPreferences;
		private ListPreference tts_intv, track_line;

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			mContext = context;
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.track_preferences, rootKey);
			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

			track_line = findPreference("track_line_width_dp");
			if (track_line != null) {
				track_line.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference pref, Object newValue) {
						pref.setSummary(newValue.toString() + "dp");
						return true;
					}
				});
			}
			tts_intv = findPreference("logging_tts_interval");
			if (tts_intv != null) {
				tts_intv.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference pref, Object newValue) {
						set_summary(pref, newValue.toString());
						return true;
					}
				});
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			// A missing interval stays null, so set_summary shows the "no alert" text; the line
			// width defaults to "3".
			String s =  mSharedPreferences.getString("logging_tts_interval", null);
			set_summary(tts_intv, s);
			s = mSharedPreferences.getString("track_line_width_dp", "3");
			track_line.setSummary(s+"dp");
		}

		/**
		 * Chooses the summary by the form of the value. Null gives the no-alert text, a
		 * digits-only value gets a minutes suffix ("10" gives "10분"), and anything else is shown
		 * unchanged.
		 */
		void set_summary(Preference pref, String s) {
			if (s == null)
				pref.setSummary("알림 없음");
			else if (s.matches("^[0-9]+$"))
				pref.setSummary(s+"분");
			else
				pref.setSummary(s);
		}
	}

	/**
	 * Gives the statistics font size an "sp" suffix and checks the rest-time value before it is
	 * stored.
	 */
	public static class StatisFragment extends PreferenceFragmentCompat {

		private Context mContext;
		private SharedPreferences mSharedPreferences;
		private EditTextPreference rest_time;
		private ListPreference stat_font;

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			mContext = context;
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.statis_preferences, rootKey);
			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

			stat_font = findPreference("stat_font_size");
			if (stat_font != null) {
				stat_font.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference pref, Object newValue) {
						pref.setSummary(newValue.toString() + "sp");
						return true;
					}
				});
			}
			rest_time = findPreference("stat_rest_time");
			if (rest_time != null) {
				rest_time.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// n stays 0 when the value is not a whole number, so "abc", "0" and "-3"
						// are all rejected: returning false keeps the old stored value. "5" is
						// accepted and shown as "5분".
						int n = 0;
						try {
							n = Integer.parseInt(newValue.toString());
						} catch (Exception e) {
						}
						if (n < 1)
							return false;
						preference.setSummary(newValue + "분");
						return true;
					}
				});
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			// Shows the stored rest time as it is, with "5" when nothing is stored; the font size
			// defaults to "18".
			rest_time.setSummary(mSharedPreferences.getString("stat_rest_time", "5"));
			stat_font.setSummary(mSharedPreferences.getString("stat_font_size", "18") + "sp");
		}
	}

	/**
	 * Keeps the font size summary of this dialog in step with the stored value, defaulting to "24"
	 * sp.
	 */
	public static class TrDialogFragment extends PreferenceFragmentCompat {

		private Context mContext;

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			mContext = context;
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.trdialog_preferences, rootKey);

			Preference fontSize = findPreference("tdialog_font_size");
			if (fontSize != null) {
				fontSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference pref, Object newValue) {
						pref.setSummary(newValue.toString() + "sp");
						return true;
					}
				});
			}
		}

		@Override
		public void onResume() {
			super.onResume();

			Preference fontSize = findPreference("tdialog_font_size");
			if (fontSize != null) {
				fontSize.setSummary(PreferenceManager.getDefaultSharedPreferences(mContext).getString("tdialog_font_size", "24")+"sp");
			}
		}
	}

public static class VmapFragment extends PreferenceFragmentCompat {

	private Context mContext;
	private SharedPreferences mSharedPreferences;
	private Preference mVmapSaveDir;
	/**
	 * Registered as a field initializer because registerForActivityResult must be called before
	 * the fragment is created. A canceled pick, or one without a "dir" extra, changes nothing.
	 */
	ActivityResultLauncher<Intent> VmapActivityResultLauncher =
			registerForActivityResult(
					new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						if (result.getResultCode() == Activity.RESULT_OK) {
							Intent data = result.getData();
							if (data == null)
								return;
							String dir = data.getStringExtra("dir");
							if (dir == null)
								return;
							SharedPreferences.Editor editor = mSharedPreferences.edit();
							editor.putString("vmapdir", dir);
							editor.apply();
							// Offline map files are reinitialized after the new folder is stored.
							// Activity results arrive before onResume, so the summary there
							// already shows the new folder.
							OfflineMapFiles.init(mContext);
						}
					}
				}
			);


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mContext = context;
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		setPreferencesFromResource(R.xml.vmap_preferences, rootKey);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mVmapSaveDir = findPreference("vmapdir");
		if (mVmapSaveDir != null) {
			mVmapSaveDir.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Opens the file browser in folder-picker mode, starting at the current vector
					// map folder. From Android 11 it also passes the path that ensureDirectory
					// returns for "vmaps/".
					Intent intent = new Intent(mContext, ListFiles.class);
					intent.setAction("pickerdir");
					intent.putExtra("dir", StoragePaths.getVectorMapDir(mContext));
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
						intent.putExtra("in_path", StoragePaths.ensureDirectory("vmaps/"));
					intent.putExtra("picker_dir", true);
					VmapActivityResultLauncher.launch(intent);
					return true;
				}
			});
		}
		Preference mapsforge = findPreference("mapsforge");
		if (mapsforge != null) {
            // The Mapsforge options are enabled only when the current provider is the vector map (id 11).
            boolean enabled = MapProviderRegistry.provider.getMapId() == 11;
            mapsforge.setEnabled(enabled);
		}
	}
	@Override
	public void onResume() {
		super.onResume();

		mVmapSaveDir.setSummary(StoragePaths.getVectorMapDir(mContext));
	}
}

	/**
	 * Shows the alarm distance, duration and two alarm sounds, and can turn typed text into a
	 * spoken WAV alarm sound. Each change ORs its bit into alarmFlags.
	 */
	public static class AlarmFragment extends PreferenceFragmentCompat {

        private Context mContext;
		private SharedPreferences mSharedPreferences;
		private ListPreference alm_dist, alm_dur;
		private Preference alm_sound, alm_sound_loc;
		TextToSpeech mTts = null;

		/**
		 * The ringtone picker result is stored only if the URI resolves to a Ringtone, and its
		 * title then becomes the summary. Cancel or an unresolvable URI leaves the setting and
		 * flag as they were.
		 */
		ActivityResultLauncher<Intent> SoundActivityResultLauncher =
			registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						if (result.getResultCode() == Activity.RESULT_OK) {
							Intent data = result.getData();
							if (data == null)
								return;
							Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
							if (uri == null)
								return;
							Ringtone r = RingtoneManager.getRingtone(mContext, uri);
							if (r == null)
								return;
							SharedPreferences.Editor editor = mSharedPreferences.edit();
							editor.putString("alm_sound", uri.toString());
							editor.apply();
							alarmFlags |= 2;
							String s = r.getTitle(mContext);
							alm_sound.setSummary(s);
						}
					}
				}
			);

		/**
		 * Same flow as the alarm sound launcher, but it stores "alm_sound_loc" and sets bit 8.
		 */
		ActivityResultLauncher<Intent> LocActivityResultLauncher =
			registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						if (result.getResultCode() == Activity.RESULT_OK) {
							Intent data = result.getData();
							if (data == null)
								return;
							Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
							if (uri == null)
								return;
							Ringtone r = RingtoneManager.getRingtone(mContext, uri);
							if (r == null)
								return;
							SharedPreferences.Editor editor = mSharedPreferences.edit();
							editor.putString("alm_sound_loc", uri.toString());
							editor.apply();
							alarmFlags |= 8;
							String s = r.getTitle(mContext);
							alm_sound_loc.setSummary(s);
						}
					}
				}
			);

		/**
		 * Must be called only after mTts is initialized with a usable language; make_tts_sound
		 * calls it only from onInit in that case.
		 */
		void make_dialog() {
			AlertDialog.Builder builder = DialogHelper.newTitledBuilderWithText(mContext, "TTS 알람음");
			builder.setMessage("원하는 메시지를 입력하십시오.");
			final EditText input = new EditText(mContext);
			input.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			builder.setView(input);
			builder.setPositiveButton("저장", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String text = input.getText().toString();
					String vName = text.trim();
					// Text that is empty or only whitespace saves nothing. The trimmed text names
					// the file, while the untrimmed text is what gets spoken.
					if (text.isEmpty() || vName.isEmpty())
						return;
					// Files go to a VoiceAlarms folder under the public Alarms directory, which is
					// created when missing; if it cannot be created, the save stops with a toast.
					File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
					File mFolderName = new File(musicDir, "VoiceAlarms");
				
					if (!mFolderName.exists() && !mFolderName.mkdirs()) {
						Toast.makeText(mContext, "Folder 생성 실패", Toast.LENGTH_SHORT).show();
						return;
					}
				
					File file = new File(mFolderName, vName + ".wav");
					Bundle params = new Bundle();
					params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ttstofile");
				
					mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
						@Override
						public void onStart(String utteranceId) {
						}
				
						@Override
						public void onDone(String utteranceId) {
							// The finished WAV is handed to the media scanner so it appears in the
							// media store with an audio/wav type.
							MediaScannerConnection.scanFile(mContext,
									new String[] { file.getAbsolutePath() },
									new String[] { "audio/wav" }, null);
						}
				
						@Override
						public void onError(String utteranceId) {
						}
					});
					
					// SUCCESS only means the synthesis request was queued. The file is written
					// later, and the media scan happens in onDone.
					String stat = mTts.synthesizeToFile(text, params, file, "ttstofile") == TextToSpeech.SUCCESS ?
							"저장했습니다.":"저장에 실패했습니다.";
					Toast.makeText(mContext, stat, Toast.LENGTH_SHORT).show();
				}
			});

			// Given no listener here; the real one is attached in onShow, so the preview button
			// speaks without closing the dialog.
			builder.setNeutralButton("들어보기", null);
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			final AlertDialog alert = builder.create();
			alert.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					// getButton returns the button only once the dialog is shown, which is why the
					// listener is attached in the show callback.
					Button b = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							String text = input.getText().toString();
							if (!text.isEmpty())
								mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "alarm");
						}
					});
				}
			});
			alert.show();
		}

		/**
		 * Shuts down any earlier engine before making a new one. The dialog opens only if the
		 * engine starts and accepts the display locale; otherwise a toast explains the failure.
		 */
		void make_tts_sound() {
			release_tts();
			mTts = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					if (status == TextToSpeech.SUCCESS) {
						// onInit runs after the constructor has returned, so mTts is already
						// assigned when it is used here.
						int result = mTts.setLanguage(Locale.getDefault(Locale.Category.DISPLAY));
						if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
							Toast.makeText(mContext, "TTS가 현재 언어를 지원하지 않습니다.", Toast.LENGTH_SHORT).show();
						else 
							make_dialog();
					} else {
						Toast.makeText(mContext, "TTS를 초기화 할 수 없습니다", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			mContext = context;
		}

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            setPreferencesFromResource(R.xml.alarm_preferences, rootKey);
			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			alm_dist = findPreference("alm_dist");
			alm_dur = findPreference("alm_duration");

			alm_sound = findPreference("alm_sound");
			alm_sound_loc = findPreference("alm_sound_loc");
			alm_dist.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference pref, Object newValue) {
					pref.setSummary("알람 울림의 기준이 되는 거리 : "+newValue.toString()+"m");
					alarmFlags |= 1;
					return true;
				}
			});
			alm_dur.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference pref, Object newValue) {
					pref.setSummary("알람이 발생했을 때 알람음 지속 시간 : "+newValue.toString()+"초");
					alarmFlags |= 4;
					return true;
				}
			});
			alm_sound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					set_sound(preference, "alm_sound", SoundActivityResultLauncher);
					return true;
				}
			});
			alm_sound_loc.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					set_sound(preference, "alm_sound_loc", LocActivityResultLauncher);
					return true;
				}
			});

			Preference tts = findPreference("make_alm_sound");
            if (tts != null) {
                tts.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
						make_tts_sound();
                        return false;
                    }
                });
            }
        }
		@Override
		public void onResume() {
			super.onResume();

			// The defaults of "25" m and "30" s are shown when the keys are unset; nothing is
			// written.
			alm_dist.setSummary("알람 울림의 기준이 되는 거리 : "+mSharedPreferences.getString("alm_dist", "25")+"m");
			alm_dur.setSummary("알람이 발생했을 때 알람음 지속 시간 : "+mSharedPreferences.getString("alm_duration", "30")+"초");

			set_sound_summary(alm_sound, "alm_sound");
			set_sound_summary(alm_sound_loc, "alm_sound_loc");
		}
		void release_tts() {
			if (mTts != null) {
				mTts.stop();
				mTts.shutdown();
				mTts = null;
			}
		}

		/**
		 * The picker lists ringtones and alarms without a silent choice. It preselects the saved
		 * URI, or the default alarm sound when nothing is saved.
		 */
		void set_sound(Preference preference, String key, ActivityResultLauncher<Intent> launcher) {
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE | RingtoneManager.TYPE_ALARM);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, preference.getTitle());
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
			String v = mSharedPreferences.getString(key, null);
			Uri uri = (v == null || v.isEmpty()) ?
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) :
				Uri.parse(v);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
			launcher.launch(intent);
		}

		/**
		 * Shows the title that the content resolver reports for the saved URI. The summary stays
		 * as it is when nothing is saved, the query finds no row, or it throws.
		 */
		void set_sound_summary(Preference preference, String key) {
			String v = mSharedPreferences.getString(key, null);
			if (v != null  && ! v.isEmpty()) {
				Uri uri = Uri.parse(v);
				try {
				Cursor cursor = mContext.getContentResolver().query(uri, 
						new String[]{MediaStore.MediaColumns.TITLE},
						null, null);
				if (cursor != null) {
					try {
					if (cursor.moveToFirst()) {
						v = cursor.getString(0);
						preference.setSummary(v);
					}
					} finally {
						cursor.close();
					}
				}
				} catch (Exception e) {}
			}
		}
    }
}
