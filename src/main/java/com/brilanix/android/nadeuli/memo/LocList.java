/*
 * Lists saved locations from LocationDatabase and lets the user pick one, filter and sort the
 * list, edit or delete single entries, and run batch actions on checked entries. A menu item
 * starts a selection mode by storing its id in actionMode and showing check boxes. The confirm
 * item then calls performAction, which deletes, exports to CSV or builds a waypoint-only track;
 * the cancel item or Back leaves the mode through resetState. Import, export and batch delete run
 * on worker threads, then return to the UI thread to dismiss progress, reset state and call
 * reloadLocations. reloadLocations queries the database and rebuilds the adapter through
 * refreshList. Picking a row returns its id, coordinates and name to the caller as the activity
 * result.
 */
package com.brilanix.android.nadeuli.memo;

import com.brilanix.android.nadeuli.R;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brilanix.android.nadeuli.actions.ListFiles;
import com.brilanix.android.nadeuli.util.DialogHelper;
import com.brilanix.android.nadeuli.util.ErrorLogger;
import com.brilanix.android.nadeuli.util.ProgressDialogHelper;
import com.brilanix.android.nadeuli.util.StoragePaths;
import com.brilanix.android.nadeuli.util.UiHelper;

import app.storage.MemoDb;
import app.storage.TrackDatabase;
import app.storage.TrackFileStore;

import geo.map.DoublePoint;
import geo.map.E7Point;

import app.map2.GeoConverter;

import model.LocationRecord;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@SuppressLint("SuspiciousIndentation")
public class LocList extends Activity {
	/**
	 * Text typed in the filter field, passed to searchLocations on every reload; null until the
	 * user types.
	 */
	private String filterText;
	private InputMethodManager inputMethodManager;

	 public interface LocationSaveCallback {
		void onLocationSaved(double lon, double lat, String title);
	}
	
	private LocationDatabase database = null;
	private EditText filterInput;
	ListView listView;
	/**
	 * Current query result, shared with LocationListAdapter, which renders rows from it; the
	 * checked flags on its records carry the selection. Null until the first reload in onResume.
	 */
	List<LocationRecord> locations;
	/**
	 * Id of the record awaiting single deletion. LocationActionChoiceListener sets it before the
	 * confirm dialog and deleteSingleListener reads it; it is ignored while negative.
	 */
	int selectedId = -1;
	/**
	 * First visible row, saved when a row's action button is clicked and restored by refreshList
	 * after the adapter is rebuilt.
	 */
	int scrollPosition;
	
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Zero outside selection mode; otherwise the menu item id (delete, export or make-track) that
	 * started the mode, which performAction dispatches on.
	 */
	private int actionMode = 0;
	private int checkedCount = 0;
	private String baseTitle;
	private String subtitle = null;
	private String exportPath;
	/**
	 * Bit 8 selects ordering by ctime, and bit 2 then flips it from descending to ascending;
	 * without bit 8, bit 1 flips the desc column from ascending to descending.
	 */
	private int sortFlags = 0;
	/**
	 * Visibility applied to every row's check box; VISIBLE only in selection mode, where the row
	 * action buttons are hidden instead.
	 */
	int checkVisibility = View.GONE;
	private CheckedTextView selectAllToggle;
	
	MenuItem confirmMenuItem, cancelMenuItem;
	MenuItem importMenuItem, exportMenuItem, deleteMenuItem;

    /**
     * The position is read from the tag the adapter set. The count is recomputed over all records
     * rather than adjusted by one, so it stays right even when setChecked re-fires with an
     * unchanged value.
     */
    final CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			if(button instanceof CheckBox) {
				CheckBox check = (CheckBox) button;
				int position = (Integer)check.getTag();
				locations.get(position).checked = isChecked;
				int count = 0;
				for(LocationRecord loc : locations) {
                    if (loc.checked) {
                        ++count;
                    }
				}
				checkedCount = count;
				ActionBar ab = getActionBar();
				if(ab != null) {
					ab.setSubtitle(subtitle + "[" + checkedCount + "]");
				}
				// Confirm appears only once at least one record is checked.
				if(actionMode != 0) {
					confirmMenuItem.setVisible(checkedCount > 0);
				}
			}
		}
	};
	
	
	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    	@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    		// Rows cannot be picked during selection mode, and a record with a zero longitude or
    		// latitude is not returned.
    		if(actionMode != 0) return;
    		final Intent intent = new Intent();
    		LocationRecord loc = locations.get(position);
    		if(loc.longitude == 0 || loc.latitude == 0) return;
    		inputMethodManager.hideSoftInputFromWindow(filterInput.getWindowToken(), 0);
    		intent.putExtra("loc_id", loc.id);
    		intent.putExtra("loc_lon", loc.longitude);
    		intent.putExtra("loc_lat", loc.latitude);
    		intent.putExtra("loc_title", loc.name);
    		setResult(Activity.RESULT_OK, intent);
        	finish();
        }
	};
	
	final DialogInterface.OnClickListener deleteSingleListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// selectedId comes from LocationActionChoiceListener; the list is reloaded even if no
			// id was set.
			if(selectedId >= 0) {
				database.deleteLocation(selectedId);
			}
			reloadLocations();
		}
	};
	
	private final DialogInterface.OnClickListener deleteCheckedListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Deletion runs off the UI thread, while resetState and reloadLocations touch views,
			// so they are posted back with runOnUiThread.
			final ProgressDialogHelper progress = new ProgressDialogHelper(LocList.this);
			progress.setMessage("Deleting Locations");
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(locations != null) database.deleteMarkedLocations(locations);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progress.dismiss();
							resetState();
							reloadLocations();
						}
					});
				}
			}).start();
		}
	};
	
	private final DialogInterface.OnClickListener exportListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the pre-R export path uses this listener, so performAction has just set
			// exportPath; a null uri makes exportLocations write to that path.
			if(exportPath != null && locations != null) exportLocations(null);
		}
	};
	

	/**
	 * Shows a dialog to edit coordinates and title. A positive id updates that record and any
	 * other id inserts a new one; cb, if given, is called with the parsed values after the write.
	 */
	public static void showEditDialog(final Activity activity, final int id, final double longitude, final double latitude, final String title, final LocationSaveCallback cb) {
		
		final View dialogView = LayoutInflater.from(activity).inflate(R.layout.loc_edit_dialog, null);
		final AlertDialog.Builder alert = DialogHelper.newTitledBuilderWithText(activity, "위치 설정");
		alert.setView(dialogView);

		final EditText lond = dialogView.findViewById(R.id.lon_edit);
		final EditText lat = dialogView.findViewById(R.id.lat_edit);
		final RadioButton rbdef = dialogView.findViewById(R.id.radio_decimal); 
		final RadioButton rbdms = dialogView.findViewById(R.id.radio_dms);
		final RadioButton rbgrid = dialogView.findViewById(R.id.radio_grid);
		final EditText ttl = dialogView.findViewById(R.id.title_edit);
		
		lond.setSelectAllOnFocus(true);
		lat.setSelectAllOnFocus(true);
		ttl.setSelectAllOnFocus(true);
		
		// Each format button rewrites both fields from the original longitude and latitude passed
		// in, not from the text already typed, so switching formats discards edits to the
		// coordinates.
		rbdef.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lond.setText(String.format(Locale.ENGLISH, "%.6f", longitude));
				lat.setText(String.format(Locale.ENGLISH, "%.6f", latitude));
			}
		});
		rbdms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lond.setText(formatDms(longitude));
				lat.setText(formatDms(latitude));
			}
		});
		rbgrid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Grid fields use base 7 for x and 13 for y; formatGridCode and parseGridCode must
				// use the same bases to round-trip.
				DoublePoint pt = GeoConverter.latLngToTm(longitude, latitude);
				lond.setText(formatGridCode(pt.x, 7));
				lat.setText(formatGridCode(pt.y, 13));
			}
		});
		
		
		lond.setText(String.format(Locale.ENGLISH, "%.6f", longitude));
		lat.setText(String.format(Locale.ENGLISH, "%.6f", latitude));
		ttl.setText(title);
		// The grid option is made visible only when the point lies inside this longitude and
		// latitude box.
		if(longitude >= 124.3366376 && longitude <= 132.1060277) {
			if(latitude >= 31.6484207 && latitude <= 38.8103022) {
				rbgrid.setVisibility(View.VISIBLE);
			}
		}
		// Decimal is checked to match the decimal text written just above.
		rbdef.setChecked(true);
		
		alert.setPositiveButton("저장", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String longstr = lond.getText().toString();
				String latstr = lat.getText().toString();
				String title = ttl.getText().toString();
				double lon = 0, lt = 0;
				String err = null;
				
				
				// parseGridCode returns 0 on bad input, so 0 signals failure. The latitude field
				// is checked first, and the longitude field only if latitude passed.
				if(rbgrid.isChecked()) {
					int L = parseGridCode(latstr, 13);
					int T;
					if(L == 0) {
						err = "위도 값";
						T = 0;
					}
					else {
						T = parseGridCode(longstr, 7);
						if(T == 0) {
							err = "경도 값";
						}
					}
					if(err == null) {
						// A null result from the conversion aborts the save with a toast and
						// leaves the database unchanged.
						E7Point e7 = GeoConverter.tmToLatLng(T, L);
						if(e7 == null) {
							Toast.makeText(activity, "좌표 변환 실패", Toast.LENGTH_LONG).show();
							return;
						}
						lon = e7.longitude;
						lt = e7.latitude;		
					}
				}
				else {
					// parseCoordinate returns 400 on unparsable text, which falls outside both
					// ranges and so reports a format error. Latitude is checked before longitude,
					// so only the first bad field is named.
					lt = parseCoordinate(latstr);
					if(lt > 90 || lt < -90) {
						err = "위도 값";
					}
					else {
						lon = parseCoordinate(longstr);
						if(lon < -180 || lon > 180) {
							err = "경도 값";
						}
					}
				}
				if(err != null) {
					Toast.makeText(activity, err + " 형식이 맞지 않습니다.", Toast.LENGTH_LONG).show();
				}
				else {
					// A fresh LocationDatabase is opened here because this method is static and
					// takes its context from the activity argument.
					LocationDatabase db = new LocationDatabase(activity);
					if(id > 0) {
						db.updateLocation(id, lon, lt, title);
					}
					else {
						db.insertLocation(lon, lt, title);
					}
					if(cb != null) {
						cb.onLocationSaved(lon, lt, title);
					}
				}
			}
		});
		alert.setNegativeButton("취소", null);
		AlertDialog d = alert.create();
		d.show();
	}

	/**
	 * A new adapter is built on every call, so changes to locations, checkVisibility or checked
	 * flags show only after this runs. The title shows the record count and, in selection mode,
	 * the subtitle shows the checked count.
	 */
	private void refreshList() {
		if(locations.isEmpty()) {
			listView.setVisibility(View.GONE);
		}
		else {
			listView.setVisibility(View.VISIBLE);
		}
		setTitle(baseTitle + "["+locations.size()+"]");
		if(subtitle != null) {
			ActionBar ab = getActionBar();
			if(ab != null) ab.setSubtitle(subtitle + "[" + checkedCount + "]");
		}
		
		final LocationListAdapter adapter = new LocationListAdapter(this, this, R.layout.loc_list_item, R.id.loc_name, locations);
		listView.setAdapter(adapter);
		listView.setSelection(scrollPosition);
	}
	
	/**
	 * A null uri writes to exportPath; otherwise the document picked through the system picker is
	 * written. A write error is logged and shown in a toast, and the state is reset and the list
	 * reloaded in either case.
	 */
	private void exportLocations(final Uri uri) {
		final ProgressDialogHelper progress = new ProgressDialogHelper(LocList.this);
		progress.setMessage("Exporting Locations");
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(uri == null) {
					try(PrintWriter out = new PrintWriter(new FileOutputStream(exportPath, false), true)) {
						writeCsv(out);
					}
					catch(Exception e) {
						ErrorLogger.logException(e);
						showLongToast("Export failed");
					}
				}
				else {
					// The descriptor is opened for writing; the nested try-with-resources closes
					// the writer before the descriptor.
					try(ParcelFileDescriptor pdf = getContentResolver().openFileDescriptor(uri, "w")) {
						try(PrintWriter out = new PrintWriter(new FileOutputStream(pdf.getFileDescriptor()), true)) {
							writeCsv(out);
						}
					}
					catch(Exception e){
						ErrorLogger.logException(e);
						showLongToast("Export failed");
					}
				}
				// Runs whether or not the write failed, so the selection mode ends after every
				// export attempt.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress.dismiss();
						resetState();
						reloadLocations();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Builds the ORDER BY text from sortFlags, then requeries with the current filter and redraws.
	 * For example, flags 0 give 'desc ASC', 1 gives 'desc DESC', 8 gives 'ctime DESC' and 10 gives
	 * 'ctime ASC'.
	 */
	final void reloadLocations() {
		String order;
		int f = this.sortFlags;
		if((f & 8) == 0) {
			order = "desc " + ((f & 1) == 0 ? "ASC" : "DESC");
		}
		else {
			order = (f & 2) == 0 ? "ctime DESC" :  "ctime ASC";
		}
		locations = database.searchLocations(filterText, order);
		refreshList();
	}
	
	/**
	 * Accepts either a content Uri from the system picker or a String file path from ListFiles.
	 * Any read error is dropped, and the list is reloaded on the UI thread either way.
	 */
	private void importLocations(final Object uriOrPath) {
		final ProgressDialogHelper progress = new ProgressDialogHelper(this);
		progress.setMessage("Importing Locations");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean isUri = uriOrPath instanceof Uri;
				try {
					if(isUri) {
						try(InputStream in = getContentResolver().openInputStream((Uri)uriOrPath)) {
							readCsv(in);
						}
					}
					else {
						try(FileInputStream in = new FileInputStream((String)uriOrPath)) {
							readCsv(in);
						}
					}
				}
				catch(Exception e) {
					// do nothing
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress.dismiss();
						resetState();
						reloadLocations();
					}
				});
			}
		}).start();
	}
	
	
	/**
	 * Sorts the shared list by id in place, so rows come out in id order. Then writes a header and
	 * one CRLF-terminated row per checked record, writing a null name as empty.
	 */
	private void writeCsv(final PrintWriter out) {
		locations.sort(new Comparator<LocationRecord>() {
			public int compare(LocationRecord a, LocationRecord b) { return a.id - b.id; }
		});
		
		out.format("longitude,latitude,name\r\n");
		for(LocationRecord loc: locations) {
			if(loc.checked) {
				// Locale.KOREAN is fixed so numbers use a period decimal separator whatever the
				// device locale.
				out.format(Locale.KOREAN, "%.6f,%.6f,%s\r\n", loc.longitude, loc.latitude, loc.name != null ? loc.name : "");
			}
		}
	}
	
	/**
	 * Accepts decimal degrees or degrees,minutes,seconds; for example '127,30,0.000' gives 127 +
	 * 30/60 + 0/3600 = 127.5. Each part keeps its own sign, matching formatDms output for
	 * negatives ('-37,-30,0.000' gives -37.5). Any other shape or a parse failure returns 400,
	 * which is outside every valid range.
	 */
	private static double parseCoordinate(final String latlon) {
		String[] tok = latlon.split(",");
		
		if(tok.length == 1) {
			try {
				return Double.parseDouble(latlon);
			}
			catch(Exception e) { ErrorLogger.logException(e); }
		}
		else if(tok.length == 3) {
			try {
				int deg = Integer.parseInt(tok[0]);
				int mi = Integer.parseInt(tok[1]);
				double se = Double.parseDouble(tok[2]);
				return deg + (se/3600.0 + mi/60.0);
			}
			catch(Exception e) { ErrorLogger.logException(e); }
		}
		return 400.0;
	}
	
	/**
	 * With ok false, or with an action that does nothing, the mode ends through resetState and
	 * reloadLocations. Delete and export return early and end the mode later, after the user
	 * confirms and the worker finishes; make-track ends it here after writing.
	 */
	private void performAction(boolean ok) {

		if(ok) {
			int count = 0;
			for(LocationRecord loc: locations) {
				if(loc.checked) count++;
			}
			if(actionMode == R.id.menu_delete) {
				 AlertDialog dlg = DialogHelper.newIconTitledBuilderWithText(
						 this, android.R.drawable.ic_dialog_alert, "위치 삭제")
						 .setNegativeButton(android.R.string.cancel, null)
						 	.setPositiveButton(android.R.string.ok, deleteCheckedListener)
						 	.create();
				 dlg.setMessage("위치 " + count + "개를 삭제하시겠습니까?");
	    			dlg.show();
	    			return;
			}
			else if(actionMode == R.id.menu_export) {
				// The file name carries the current time as yyMMdd_HHmmss.
				String name = "loc_" + DateFormat.format("yyMMdd_HHmmss", System.currentTimeMillis()).toString() + ".csv";
				
				// From API R on, the user picks the target in the document creator, and
				// onActivityResult (request 12) starts the export. Older versions write into the
				// app files directory after a confirm dialog.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("text/csv");
					intent.putExtra(Intent.EXTRA_TITLE, name);
					startActivityForResult(intent, 12);
				}
				else {
					exportPath = StoragePaths.getFilesDir();
					AlertDialog.Builder alert = DialogHelper.newBuilder(this);
					exportPath += name;
					alert.setMessage("선택한 모든 항목을 '" + exportPath + "'에 '내보내기'하시겠습니까?");
					alert.setPositiveButton(android.R.string.ok, exportListener)
						.setNegativeButton(android.R.string.cancel, null);
	    				AlertDialog dlg = alert.create();
	    				dlg.show();
				}
				return;
			}
			else if(actionMode == R.id.menu_make_track && count != 0) {
				Calendar cal = Calendar.getInstance();
				String name = String.format(Locale.US, "Wpt %1$tY-%2$tm-%3$td %4$tH:%5$tM", cal, cal, cal, cal, cal);
				ContentValues cv = new ContentValues();
				cv.put("name", name);
				cv.put("flags", 8);
				cv.put("grp", "만든 루트");
				cv.put("bnd_l", 1e7);
				cv.put("bnd_r", -1e7);
				cv.put("bnd_t", -1e7);
				cv.put("bnd_b", 1e7);
				cv.put("tp_num", 0);
				cv.put("wp_num", count);
				// A non-positive id means the insert failed; the method then returns without
				// leaving selection mode.
				int trackId = TrackDatabase.insertTrack(cv);
				if(trackId <= 0) {
					Toast.makeText(this, "Track 만들기 실패했습니다", Toast.LENGTH_LONG).show();
					return;
				}
				// The track gets an empty point file. tp_num 0 and wp_num count mark that it holds
				// only the waypoints inserted below, each tagged with the new track id.
				TrackFileStore.writeTrack(trackId, ByteBuffer.allocate(0), false);
				
				ArrayList<ContentValues> records = new ArrayList<>(count);
				for(LocationRecord loc: locations) {
					if(!loc.checked) continue;
					cv = new ContentValues();
					cv.put("lat", loc.latitude);
					cv.put("lon", loc.longitude);
					cv.put("ctime", loc.time);
					cv.put("alt", loc.altitude);
					cv.put("name", loc.name);
					cv.put("track", trackId);
					records.add(cv);
				}
				MemoDb.insertMemos(records);
				
				AlertDialog.Builder alert = DialogHelper.newTitledBuilderWithText(this, "웨이포인트만 존재하는 트랙 만들기");
				alert.setMessage("'" + name + "'를(을) 만들었습니다\n'메뉴->트랙 리스트->만든 루트'에서 확인하시기 바랍니다");
				alert.setPositiveButton("확인", null);
				
				AlertDialog dlg = alert.create();
				dlg.show();
				
			}
		}
		resetState();
		reloadLocations();
	}
	
	/**
	 * Parses a six-character grid code made of a syllable, a separator and four digits. The
	 * syllable index is added to base A and the number rebuilt; for example, with A=7, '가 1234'
	 * gives (7+0)*100000 + 1234*10 + 5 = 712345. A wrong length, unknown syllable or non-numeric
	 * digits return 0, which callers treat as invalid.
	 */
	private static int parseGridCode(final String code, int A) {
		if(code.length() != 6) {
			return 0;
		}
		
		int tx;
		switch(code.charAt(0)) {
			
			case '가': 
				tx = 0;
				break;
			case '나':
				tx = 1;
				break;
			case '다':
				tx = 2;
				break;
			case '라':
				tx = 3;
				break;
			case '마':
				tx = 4;
				break;
			case '바':
				tx = 5;
				break;
			case '사':
				tx = 6;
				break;
			case '아':
				tx = 7;
				break;
			default: return 0;	
		}
		A += tx;
		
		// Index 1 is skipped without checking, because formatGridCode puts a space there.
		String digits = code.substring(2);
		int number;
		try {
			number = Integer.parseInt(digits);
		} catch(NumberFormatException ex) {
			return 0;
		}
		
		return A* 100000 + number * 10 + 5;
	}
	
	/**
	 * Splits by truncation; for example 127.5 gives 127, 30 and 0.000. For negative input every
	 * part is negative, which parseCoordinate sums back correctly.
	 */
	private static String formatDms(double dd) {
		double tmp;
		int d = (int) dd;
		tmp = (dd - d) * 60;
		int m = (int) tmp;
		tmp = (tmp - m) * 60;
		double s = tmp;
		
		return String.format(Locale.ENGLISH, "%d,%d,%.3f", d, m, s);
	}
	
	/**
	 * Inverse of parseGridCode: with A=7, x=712345 gives ix=71234, t=7-7=0 and remainder 1234, so
	 * '가 1234'. Values whose syllable index falls outside 0..7 yield 'Range over'.
	 */
	private static String formatGridCode(double x, int A) {
		int ix = (int)(x / 10);
		int t = ix / 10000 - A;
		ix %= 10000;
		
		if(t >= 0 && t < 8) {
			final String syllables = "가나다라마바사아";
			return String.format(Locale.ENGLISH, "" + syllables.charAt(t) + " %04d", ix);
		}
		else return "Range over";
	}
	
	/**
	 * Leaves selection mode. selectAllToggle must already be bound by onCreate, while the menu
	 * items may still be null before the options menu is created.
	 */
	void resetState() {
		actionMode = 0;
		checkedCount = 0;
		subtitle = null;
		baseTitle = "위치 리스트";
		checkVisibility = View.GONE;
		selectAllToggle.setVisibility(View.GONE);
		selectAllToggle.setChecked(false);

		if(confirmMenuItem != null) {
			confirmMenuItem.setVisible(false);
			cancelMenuItem.setVisible(false);
		}
		ActionBar ab = getActionBar();
		if(ab != null) {
			ab.setSubtitle(subtitle);
		}
	}
	
	// Toasts must be shown on the UI thread; readCsv runs on the import worker thread
	private void showLongToast(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(LocList.this, msg, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	// read csv using inputStream
	void readCsv(final InputStream in) throws IOException {
		InputStreamReader fr = new InputStreamReader(in);
		BufferedReader br = new BufferedReader(fr);
		String line = br.readLine();
		if(line == null) {
			showLongToast("File is Empty");
		}
		else {
			String[] tok = line.split(",");
			if(tok.length != 3 || !tok[0].endsWith("longitude") || !tok[1].equals("latitude") || !tok[2].equals("name")) {
				showLongToast("File header missing");
			}
			else {
				ArrayList<ContentValues> records = new ArrayList<ContentValues>(2048);
				long time = System.currentTimeMillis();
				for(;;) {
					line = br.readLine();
					if(line == null) break;
					
					// Limit -1 keeps a trailing empty name, so 'x,y,' still counts as three
					// fields.
					tok = line.split(",", -1);
					if(tok.length != 3) continue;
					try {
						double lon = Double.parseDouble(tok[0]);
						double lat = Double.parseDouble(tok[1]);
						ContentValues rec = new ContentValues();
						
						rec.put("lon", lon);
						rec.put("lat", lat);
						rec.put("ctime", time);
						rec.put("desc", tok[2]);
						records.add(rec);
					} catch(Exception ex) { ErrorLogger.logException(ex); }
				}
				database.insertLocations(records);
			}
		} 
	}
	
	/**
	 * Request 11 comes from the import item and 12 from the export document creator; other results
	 * are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if(resultCode == RESULT_OK) {
			if(requestCode == 11) {
				Uri uri = data.getData();
				if(uri != null){
					String disp = UiHelper.getDisplayName(this, uri);
					if(disp != null && disp.endsWith(".csv")) {
						importLocations(uri);
					}
				}
				else {
					// Without a Uri the result comes from ListFiles, whose directory and file name
					// extras are joined into a path.
					String path = data.getStringExtra("path") + data.getStringExtra("files");
					if(path.endsWith(".csv")) {
						importLocations(path);
					}
				}
			}
			else if(requestCode == 12) {
				Uri uri = data.getData();
				if(uri != null) exportLocations(uri);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back first cancels an active selection mode instead of closing the activity.
		filterInput.setVisibility(View.GONE);
		if(cancelMenuItem != null && cancelMenuItem.isVisible()) {
			performAction(false);
		}
		else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The database is created here, and again in onResume if onDestroy cleared it.
		if(database == null) {
			database = new LocationDatabase(this);
		}
		
		setContentView(R.layout.loc_list_activity);
		UiHelper.applySystemBarInsets(findViewById(R.id.root_layout));

		final TextView no_msg = findViewById(R.id.empty_text);
		no_msg.setText("No Location");
		
		filterInput = findViewById(R.id.filter_edit);
		filterInput.setVisibility(View.GONE);
		
		
		listView = findViewById(R.id.loc_list);
		listView.setOnItemClickListener(itemClickListener);
		listView.setFocusable(false);
		
		filterText = null;
		inputMethodManager = ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE));
		
		// Every keystroke requeries the database and rebuilds the adapter.
		filterInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				filterText = s.toString();
				reloadLocations();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// do nothing
			}
			@Override
			public void afterTextChanged(Editable s) {
				// do nothing
			}
		});
		
		filterInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event){
				// The search key hides the field and keyboard; returning false leaves the event
				// unconsumed for default handling.
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					view.setVisibility(View.GONE);
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				return false;
			}
		});
		
		selectAllToggle = findViewById(R.id.select_all);
		selectAllToggle.setVisibility(View.GONE);
		// The click handler flips the check state itself and applies it to every record.
		// checkedCount is set to all or none without recounting.
		selectAllToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(locations == null) return;
				boolean checked = !selectAllToggle.isChecked();
				selectAllToggle.setChecked(checked);
				for(LocationRecord loc : locations) {
					loc.checked = checked;
				}
				if(checked) {
					checkedCount = locations.size();
				}
				else {
					checkedCount = 0;
				}
				if(actionMode != 0) {
					confirmMenuItem.setVisible(checkedCount > 0);
				}
				refreshList();
			}
		});
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.loc_list_menu, menu);
		// Confirm and cancel stay hidden until a selection mode starts.
		confirmMenuItem = menu.findItem(R.id.menu_confirm);
		confirmMenuItem.setVisible(false);
		cancelMenuItem = menu.findItem(R.id.menu_cancel);
		cancelMenuItem.setVisible(false);
		importMenuItem = menu.findItem(R.id.menu_import);
		exportMenuItem = menu.findItem(R.id.menu_export);
		deleteMenuItem = menu.findItem(R.id.menu_delete);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		if(database != null) {
			database = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// This local subtitle shadows the field. Only the selection-mode items set it, and the
		// field is updated below when a mode starts.
		String subtitle = null;
		int itemId = item.getItemId();
		// Name sort flips its direction bit, or, coming from time sort, resets to ascending by
		// name.
		if(itemId == R.id.menu_sort_name) {
			if((sortFlags & 8) == 0) {
				sortFlags ^= 1;
			}
			else {
				sortFlags = 0;
			}
			reloadLocations();
			return true;
		}
		// Time sort starts at newest first, then each further press flips bit 2.
		if(itemId == R.id.menu_sort_time) {
			if((sortFlags & 8) == 0) {
				sortFlags = 8;
			}
			else {
				sortFlags ^= 2;
			}
			reloadLocations();
			return true;
		}
		
		
		// Falls through to the shared return after performAction.
		if(itemId == R.id.menu_confirm) {
			performAction(true);
		}
		else if(itemId == R.id.menu_cancel) {
			performAction(false);
			return true;
		}
		else if(itemId == R.id.menu_search) {
			filterInput.setVisibility(View.VISIBLE);
			filterInput.requestFocus();
			mainHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// The delay lets the field gain focus before the keyboard is requested;
					// SHOW_FORCED is passed as the showSoftInput flags.
					inputMethodManager.showSoftInput(filterInput, InputMethodManager.SHOW_FORCED);
				}
			}, 500);
		}
		else if(itemId == R.id.menu_delete) {
			subtitle = "삭제";
		}
		else if(itemId == R.id.menu_import) {
    			Intent intent;
    			
    			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
    				intent = new Intent(Intent.ACTION_GET_CONTENT);
    				intent.addCategory(Intent.CATEGORY_OPENABLE);
    				intent.setType("text/*");
    			}
    			else {
	    			intent = new Intent(this, ListFiles.class);
	    			intent.putExtra("suffix", new String[]{ ".csv" });
    			}
    			
    			startActivityForResult(intent, 11);
    			return true;
    		}
		else if(itemId == R.id.menu_export) {
    			subtitle = "내보내기";
    		}
		else if(itemId == R.id.menu_make_track) {
			subtitle = "웨이포인트 트랙 만들기";
		}
		// Entering a mode requires a loaded list; confirm stays hidden until a box is checked.
		if(subtitle != null && locations != null) {
			this.subtitle = subtitle;
			actionMode = item.getItemId();
			checkVisibility = View.VISIBLE;
			selectAllToggle.setVisibility(View.VISIBLE);
			confirmMenuItem.setVisible(false);
			cancelMenuItem.setVisible(true);
			
			refreshList();
		}
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Delete and export are hidden while the list is empty or not loaded.
		deleteMenuItem.setVisible(locations != null && !locations.isEmpty());
		exportMenuItem.setVisible(locations != null && !locations.isEmpty());
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(database == null) {
			database = new LocationDatabase(this);
		}
		// Only the first resume loads the list; later resumes keep the current list and scroll
		// state.
		if(locations == null) {
			resetState();
			reloadLocations();
		}
	}
}
