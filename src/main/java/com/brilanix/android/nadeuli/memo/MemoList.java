/*
 * Shows memo records from MemoDb in a list and lets the user filter, sort, open, edit, delete or
 * copy them. The rows come from an id list, from one track's waypoints, or from the memo set with
 * or without waypoints; trackId, idList, query and sortMode pick which. reloadMemos queries the
 * database and then refreshList rebuilds the adapter from the memos array without querying again.
 * A check mode is driven by actionMode, checkVisibility and checkedCount. In that mode rows show
 * checkboxes, and the confirm menu item deletes the checked memos or copies them into a
 * LocationDatabase. onCreate must set up listView and selectAllBox before any reload, and
 * incWpItem and deleteItem stay null until onCreateOptionsMenu has run.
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
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.storage.MemoDb;
import app.storage.TrackDatabase;

import com.brilanix.android.nadeuli.mapviewer.NMapViewer;
import com.brilanix.android.nadeuli.mapviewer.TrackList;
import com.brilanix.android.nadeuli.util.DialogHelper;
import com.brilanix.android.nadeuli.util.UiHelper;

import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("SuspiciousIndentation")
public class MemoList extends Activity {

	/**
	 * Current rows, replaced on every reload; each item's checked flag holds its selection in
	 * check mode, and refreshList swaps a null result for an empty array.
	 */
	private MemoDb.MemoItem[] memos;
	private ListView listView;
	private EditText searchEdit;
	/**
	 * Null until the search field is first edited; it is passed unchanged to both MemoDb loaders
	 * as the text filter.
	 */
	private String query;
	InputMethodManager inputMethod;
	private CheckedTextView selectAllBox;

	/**
	 * When set from the launching intent, this takes precedence over trackId in reloadMemos; it is
	 * cleared when a track is picked from TrackList.
	 */
	private String idList = null;
	private int trackId = -1;	// -1: memos, -2: memos with waypoints, otherwise waypoints of that track

	/**
	 * Bit 8 selects name order and bit 4 flips it; without bit 8 the low bits choose a time order
	 * (see onOptionsItemSelected).
	 */
	int sortMode = 0;	// sort order passed to MemoDb.sortClause

	private final Handler handler = new Handler(Looper.getMainLooper());

	private String title = "\uba54\ubaa8 \ub9ac\uc2a4\ud2b8";
	private String subtitle = null;
	/**
	 * Applied to every row's checkbox; VISIBLE only while actionMode is nonzero.
	 */
	private int checkVisibility = View.GONE;
	/**
	 * Zero means normal browsing; otherwise it holds the menu id ID_ACTION_DELETE or
	 * ID_ACTION_COPY, which confirmBatchAction compares to choose the batch operation.
	 */
	private int actionMode = 0;
	private int checkedCount = 0;

	MenuItem incWpItem;
	MenuItem deleteItem;
	/**
	 * First visible row, recorded when a row's action dialog opens and restored by refreshList, so
	 * the reload after a delete or edit keeps the user's place.
	 */
	private int savedScroll;


	/**
	 * Rebuilds the list UI from memos without touching the database; for example, 12 loaded rows
	 * give the title plus "[12]". The subtitle gets the checked count only while a check mode has
	 * set it.
	 */
	private void refreshList() {

		if (memos == null) {
			memos = new MemoDb.MemoItem[0];
			listView.setVisibility(View.GONE);
			setTitle(title+"[0]");
		} else {
			listView.setVisibility(View.VISIBLE);
			setTitle(title+"["+memos.length+ "]");
		}

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (subtitle == null)
				actionBar.setSubtitle(null);
			else
				actionBar.setSubtitle(subtitle + "["+checkedCount+"]");
		}

		// A new adapter is made on every refresh; getView reads the memos field, so it always
		// binds the array that was current when it was set.
		final ArrayAdapter<MemoDb.MemoItem> adapter = new ArrayAdapter<MemoDb.MemoItem>(this, R.layout.memo_item_big, R.id.item_title, memos) {

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.memo_item_big, parent, false);

				MemoDb.MemoItem item = memos[position];

				TextView titleView = convertView.findViewById(R.id.item_title);
				if (titleView != null)
					titleView.setText(item.title);

				TextView infoView = convertView.findViewById(R.id.item_info);
				if (infoView != null) {
					CharSequence dateText = DateFormat.format("yy/M/d kk:mm:ss", item.time);
					// A track number is appended only for memos that belong to a track (trackId of
					// 0 or more).
					String trackText = item.trackId >= 0 ? " \ud2b8\ub799:" + item.trackId : "";
					infoView.setText(
							String.format(Locale.KOREAN, "\uc77c\uc2dc: %s, \uace0\ub3c4: %.0f m%s\n\uc704\ub3c4: %.6f, \uacbd\ub3c4: %.6f",
									dateText, item.alt, trackText, item.lat, item.lon)
					);
					infoView.setTextColor(Color.WHITE);
				}

				CheckBox checkBox = convertView.findViewById(R.id.item_check);
				if (checkBox != null) {
					if (checkVisibility == View.VISIBLE) {
						// The tag carries the row index that itemCheckListener uses to find the
						// memo, and setChecked restores that memo's stored state on a recycled
						// view.
						checkBox.setTag(position);
						checkBox.setChecked(item.checked);
						checkBox.setOnCheckedChangeListener(itemCheckListener);
					}
					checkBox.setVisibility(checkVisibility);

				}

				ImageButton actionButton = convertView.findViewById(R.id.item_action);
				if (actionButton != null) {
					// In check mode the per-row action button is hidden, so only the checkboxes
					// act on rows.
					if (checkVisibility == View.VISIBLE) {
						actionButton.setVisibility(View.GONE);
					} else {
						actionButton.setTag(position);
						actionButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								// item is the memo bound at this position when getView ran; both
								// the delete and the edit paths use it.
								AlertDialog.Builder builder = DialogHelper.newTitledBuilderWithText(MemoList.this, item.title);
								builder.setItems(new String[]{getString(R.string.action_delete), getString(R.string.action_edit)},
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												if (which == 0) {

													AlertDialog.Builder builder = DialogHelper.newBuilder(MemoList.this);
													// The wording depends on whether the memo belongs to
													// a track (trackId > 0).
													builder.setMessage((item.trackId > 0 ? "\uc6e8\uc774\ud3ec\uc778\ud2b8" : "\uba54\ubaa8") + " '" + item.title + "'\uc744(\ub97c) \uc0ad\uc81c\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?");
													builder.setPositiveButton(android.R.string.ok,
															new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog, int id) {
																	// The track is refreshed after the delete because
																	// the removed memo was one of its waypoints, and the
																	// list is then requeried.
																	MemoDb.deleteMemo(item.id);
																	if (item.trackId > 0)
																		TrackDatabase.refreshTrack(item.trackId);
																	reloadMemos();
																}
															})
															.setNegativeButton(android.R.string.cancel, null);
													AlertDialog confirmDialog = builder.create();
													confirmDialog.show();
												} else {
													// Opens the editor; when the user returns, onResume
													// reloads so the edits appear.
													Intent intent = new Intent(MemoList.this, MemoEdit.class);
													intent.putExtra("id", item.id);
													intent.putExtra("NoIntent", true);
													startActivity(intent);
												}
											}
										});
								AlertDialog dialog = builder.create();
								dialog.show();
								// Recorded after the dialog is shown, so the refresh that follows
								// a delete returns to this position.
								savedScroll = listView.getFirstVisiblePosition();
							}
						});
						actionButton.setVisibility(View.VISIBLE);
					}
				}

				return convertView;
			}
		};
		listView.setAdapter(adapter);
		listView.setSelection(savedScroll);
	}

	/**
	 * Queries by idList if one is set, else by trackId, using the current query and sort. It then
	 * resets the selection count and the select-all box and redraws. It needs listView and
	 * selectAllBox from onCreate, and it tolerates deleteItem not yet existing.
	 */
	private void reloadMemos() {
		String sortOrder = MemoDb.sortClause(sortMode);
		if (idList != null) {
			memos = MemoDb.loadMemosByIds(idList, query, sortOrder);
		} else {
			memos = MemoDb.loadMemosByTrack(trackId, query, sortOrder);
		}
		if (deleteItem != null)
			deleteItem.setVisible(false);
		selectAllBox.setChecked(false);
		checkedCount = 0;
		refreshList();
	}

	/**
	 * Switches only between the plain memo list (-1) and the list with waypoints (-2); a specific
	 * track's list keeps its trackId, and only the menu check changes.
	 */
	private void setIncWpChecked(boolean checked) {
		if (checked) {
			incWpItem.setChecked(true);
			if (trackId == -1) {	// only switch when showing the plain memo list
				trackId = -2;
				title = "\uba54\ubaa8(WP)";
				setTitle("\uba54\ubaa8(WP)");
			}
		} else {
			incWpItem.setChecked(false);
			if (trackId == -2) {
				trackId = -1;
				title = "\uba54\ubaa8";
				setTitle("\uba54\ubaa8");
			}
		}
	}

	/**
	 * Resets check-mode state and hides the select-all box, but the rows still show checkboxes
	 * until the caller runs reloadMemos.
	 */
	void exitActionMode () {
		actionMode = 0;
		checkedCount = 0;
		subtitle = null;
		checkVisibility = View.GONE;
		selectAllBox.setVisibility(View.GONE);
		selectAllBox.setChecked(false);
		if (deleteItem != null)
			deleteItem.setVisible(false);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setSubtitle(subtitle);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// TrackList was started with R.id.ID_MENU_SHOW as the request code; a chosen track comes
		// back in the "trackid" extra.
		if (requestCode == R.id.ID_MENU_SHOW && resultCode == RESULT_OK) {
			int trackId = data.getIntExtra("trackid", -1);
			if (trackId != -1) {
				this.trackId = trackId;
				// Cleared so reloadMemos takes the track path instead of the id list.
				idList = null;
				title = "\uc6e8\uc774\ud3ec\uc778\ud2b8";
				setTitle("\uc6e8\uc774\ud3ec\uc778\ud2b8");
				reloadMemos();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// While in check mode, Back only leaves that mode and does not close the screen; the
		// reload clears the checks and rebuilds the rows without their checkboxes.
		if (actionMode != 0) {
			exitActionMode();
			reloadMemos();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memo_list);
		View bottomLine = findViewById(R.id.BottomLine);
		UiHelper.applySystemBarInsets(bottomLine);

		// The "idlist" and "trackid" extras choose the initial query; either one switches the
		// title used for waypoint lists.
		Intent i = getIntent();
		Bundle extras = i.getExtras();

		if (extras != null) {
			idList = extras.getString("idlist");
			trackId = extras.getInt("trackid", -1);
			if (idList != null || trackId != -1) {
				title = "\uc6e8\uc774\ud3ec\uc778\ud2b8";
				setTitle("\uc6e8\uc774\ud3ec\uc778\ud2b8");
			}
		}

		((TextView)findViewById(R.id.no_result)).setText("No Memo");

		searchEdit = findViewById(R.id.search_edittext);
		searchEdit.setVisibility(View.GONE);
		listView = findViewById(R.id.result);
		listView.setOnItemClickListener(itemClickListener);
		listView.setFocusable(false);
		query = null;

		inputMethod = (InputMethodManager)getSystemService (Context.INPUT_METHOD_SERVICE);

		// Every keystroke stores the new text and requeries, so the list filters as the user
		// types.
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {     }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				query = s.toString();
				reloadMemos();
			}

			@Override
			public void afterTextChanged(Editable s) {    }
		});

		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// These IME actions only hide the field and the keyboard; query keeps its text, so
				// the filter stays applied. Returning false leaves the event to default handling.
				if(actionId == EditorInfo.IME_ACTION_GO ||
						actionId == EditorInfo.IME_ACTION_SEARCH ||
						actionId == EditorInfo.IME_ACTION_NEXT ||
						actionId == EditorInfo.IME_ACTION_DONE) {
					v.setVisibility(View.GONE);
					inputMethod.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
		selectAllBox = findViewById(R.id.select_all);
		selectAllBox.setVisibility(View.GONE);
		// A CheckedTextView does not toggle itself on click, so the state is flipped here, and
		// every memo and the count are set to match.
		selectAllBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (memos != null) {
						boolean newState = !selectAllBox.isChecked();
						selectAllBox.setChecked(newState);
						for (MemoDb.MemoItem item : memos) {
							item.checked = newState;
						}
						if (newState) {
							checkedCount = memos.length;
						} else {
							checkedCount = 0;
						}
						// The confirm item is offered only in check mode and only when at least
						// one row is checked.
						if (actionMode != 0)
							deleteItem.setVisible(checkedCount > 0);
						refreshList();
					}
				}
			}
		);
	}

	/**
	 * Inflates the menu, hides the confirm item and applies the saved "inc_wp" choice before the
	 * first reload, so that reload runs with the right trackId.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu (menu);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.memo_menu, menu);
		incWpItem = menu.findItem(R.id.ID_INC_WP);
		deleteItem = menu.findItem(R.id.ID_ACTION_DO_IT);
		deleteItem.setVisible(false);
		setIncWpChecked (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("inc_wp", false));

		reloadMemos();
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {

		int id = item.getItemId();
		// Name sort: from any time order it goes to 8 (name order); pressing again toggles bit 4,
		// so 8, 12, 8 and so on.
		if(id == R.id.sort_name) {
			if ((sortMode & 8) == 0)
				sortMode = 8;
			else
				sortMode ^= 4;
			reloadMemos();
			return true;
		} else if(id == R.id.sort_time) {
			// Time sort: from a name order it returns to 0. Otherwise it steps forward, cycling 0,
			// 1, 2, 3 when waypoints are included (-2) and 0, 1 in every other list.
			if ((sortMode & 8) != 0) {
				sortMode = 0;
			} else {
				sortMode++;
				if (trackId == -2)	// memos with waypoints have more time orders to cycle through
					sortMode &= 3;
				else
					sortMode &= 0x0001;
			}
			reloadMemos();
			return true;

		} else if (id == R.id.search) {
			if (searchEdit.getVisibility() == View.VISIBLE) {
				searchEdit.setVisibility(View.GONE);
				inputMethod.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
			} else {
				searchEdit.setVisibility(View.VISIBLE);
				searchEdit.requestFocus();
				// The keyboard is shown half a second later, after the field has become visible
				// and taken focus.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
					inputMethod.showSoftInput(searchEdit, InputMethodManager.SHOW_FORCED);
					}
				}, 500);
		 	}
			return true;
		} else if (id == R.id.ID_INC_WP) {
			// Toggles the option, saves it for the next launch, and requeries with the possibly
			// changed trackId.
			setIncWpChecked(!incWpItem.isChecked());
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putBoolean("inc_wp", incWpItem.isChecked());
			editor.apply();
			reloadMemos();
			return true;
		} else if (id == R.id.ID_MENU_SHOW) {
			startActivityForResult(new Intent(this, TrackList.class), R.id.ID_MENU_SHOW);
		} else if (id == R.id.ID_ACTION_DELETE) {
			// Enters delete check mode; the confirm item stays hidden until something is checked.
			subtitle = "\uc0ad\uc81c";
			actionMode = item.getItemId();
			checkVisibility = View.VISIBLE;
			selectAllBox.setVisibility(View.VISIBLE);
			deleteItem.setVisible(false);
			refreshList();
		} else if (id == R.id.ID_ACTION_COPY) {
			subtitle = "\uc704\uce58\ub9ac\uc2a4\ud2b8\ub85c \ubcf5\uc0ac";
			actionMode = item.getItemId();
			checkVisibility = View.VISIBLE;
			selectAllBox.setVisibility(View.VISIBLE);
			deleteItem.setVisible(false);
			refreshList();
		} else if (id == R.id.ID_ACTION_DO_IT) {
			confirmBatchAction();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The waypoint toggle applies only to the memo lists (negative trackId), not to a single
		// track's waypoints.
		if (trackId < 0)
			incWpItem.setVisible(true);
		else
			incWpItem.setVisible(false);

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		reloadMemos();
	}

	/**
	 * Ignored in check mode. Memos whose latitude or longitude is exactly 0.0 are not opened.
	 * Otherwise the memo is handed to the map viewer, an existing viewer instance is reused, and
	 * this list closes.
	 */
	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView parent, View v, int position, long id) {

			if (actionMode != 0)
				return;

			Intent i = new Intent(MemoList.this, NMapViewer.class);
			MemoDb.MemoItem m = memos[position];

			if (m.lon != 0.0 && m.lat != 0.0) {
				inputMethod.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
				i.putExtra("memo", m.id);
				i.putExtra("memo_trackid", m.trackId);
				i.putExtra("memo_lon", m.lon);
				i.putExtra("memo_lat", m.lat);
				i.putExtra("memo_title", m.title);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				finish();
			}
		}
	};

	/**
	 * Records the new state through the row index in the tag, then recounts all memos rather than
	 * adjusting by one, and updates the subtitle and the confirm item.
	 */
	private final CompoundButton.OnCheckedChangeListener itemCheckListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
			if (btn instanceof CheckBox) {
				CheckBox checkBox = (CheckBox) btn;
				memos[(int) checkBox.getTag()].checked = isChecked;

				// count the checked items
				int cnt = 0;
				for (MemoDb.MemoItem item : memos) {
					if (item.checked)
						cnt++;
				}
				checkedCount = cnt;

				ActionBar actionBar = getActionBar();
				if (actionBar != null)
					actionBar.setSubtitle(subtitle + "[" + checkedCount + "]");
				if (actionMode != 0)
					deleteItem.setVisible(checkedCount > 0);
			}
		}
	};

	/**
	 * cnt is used only in the confirmation message. Both branches leave check mode and requery
	 * after OK, while Cancel keeps the selection.
	 */
	void confirmBatchAction() {
		int cnt = 0;
		for (MemoDb.MemoItem item : memos) {
			if (item.checked)
				cnt++;
		}

		if (actionMode == R.id.ID_ACTION_DELETE) {
			AlertDialog dialog = DialogHelper.newIconTitledBuilderWithText(this, android.R.drawable.ic_dialog_alert, "\uc6e8\uc774\ud3ec\uc778\ud2b8/\uba54\ubaa8 \uc0ad\uc81c")
							.setNegativeButton(android.R.string.cancel, null)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											if (memos != null) {
												// The whole array is passed; MemoDb.deleteMemos
												// deletes only the checked rows.
												MemoDb.deleteMemos(memos);
												// Batch deletes can remove waypoints from several
												// tracks, so all waypoint counts are refreshed.
												TrackDatabase.refreshWaypointCounts();
											}
											exitActionMode();
											reloadMemos();
										}
									}
							)
						.create();
			dialog.setMessage("\uc6e8\uc774\ud3ec\uc778\ud2b8/\uba54\ubaa8 "+cnt+"\uac1c\ub97c \uc0ad\uc81c\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?");
			dialog.show();
		} else if (actionMode == R.id.ID_ACTION_COPY) {
			final int cntf = cnt;
			AlertDialog dialog = DialogHelper.newIconTitledBuilderWithText(this, android.R.drawable.ic_dialog_alert, "\uc6e8\uc774\ud3ec\uc778\ud2b8/\uba54\ubaa8 \ubcf5\uc0ac")
							.setNegativeButton(android.R.string.cancel, null)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											if (memos != null) {
												// Only checked memos are copied, and their
												// coordinates, time and title become the location
												// records; cntf sizes the list up front.
												ArrayList<ContentValues> records = new ArrayList<>(cntf);
												for (MemoDb.MemoItem item : memos) {
													if (item.checked) {
														ContentValues values = new ContentValues();
														values.put("lon", item.lon);
														values.put("lat", item.lat);
														values.put("ctime", item.time);
														values.put("desc", item.title);
														records.add(values);
													}
												}
												LocationDatabase locationDb = new LocationDatabase(MemoList.this);
												locationDb.insertLocations(records);
											}
											exitActionMode();
											reloadMemos();
										}
									}
							)
					.create();
			dialog.setMessage("\uc6e8\uc774\ud3ec\uc778\ud2b8/\uba54\ubaa8 "+cnt+"\uac1c\ub97c '\uc704\uce58\ub9ac\uc2a4\ud2b8'\ub85c \ubcf5\uc0ac \ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?");
			dialog.show();
		}
	}

}
