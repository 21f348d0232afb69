/*
 * Settings screen for the map: text and symbol scale, the theme file, and the style layers and
 * overlays of the current theme. themeItemsSupplier runs when MapManager parses a theme; it stores
 * the theme's style menu in themeSource and posts to refreshHandler, which rebuilds the style menu
 * on the main thread. Choosing another theme file repopulates the file list, clears themeSource
 * and asks the live MapManager to reload, which later triggers the callback again. Changing the
 * base layer rebuilds the overlay checkboxes, and every change sets prefsChanged.
 */
package app.map;

import appcontext.AppContextHolder;

import com.brilanix.android.nadeuli.R;
import com.brilanix.android.nadeuli.util.StoragePaths;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MapSettingsFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Reset when the screen builds its preferences and set on every later preference change, so it
	 * records edits made since then.
	 */
	public static boolean prefsChanged;
	/**
	 * Written by the theme callback and cleared by MapManager's constructor and dispose and by a
	 * theme file change; null means no style menu to show.
	 */
	static XmlRenderThemeStyleMenu themeSource;
	/**
	 * Stays null until the screen is first built, so callbacks before that only store themeSource.
	 */
	static Handler refreshHandler;

	// Collects the active theme categories and asks the settings screen to rebuild its menu.
	public static XmlRenderThemeMenuCallback themeItemsSupplier = new XmlRenderThemeMenuCallback() {
		@Override
		public Set<String> getCategories(XmlRenderThemeStyleMenu themes) {
			themeSource = themes;
			if (refreshHandler != null) {
				refreshHandler.sendEmptyMessage(1);
			}
			// The argument is read below, not the field, which the main thread may clear meanwhile.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.context);
			// The chosen base layer id is stored under the style menu's own id, defaulting to the
			// theme's default layer.
			String menu = prefs.getString(themes.getId(), themes.getDefaultValue());
			XmlRenderThemeStyleLayer theme = themes.getLayer(menu);
			if (theme == null) {
				// try preferred base theme
				theme = themes.getLayer(themes.getDefaultValue());
				if (theme == null) {
					// try first base theme
					for (XmlRenderThemeStyleLayer t : themes.getLayers().values()) {
						if (t.isVisible()) {
							theme = themes.getLayer(t.getId());
							break;
						}
					}
					// there is no base theme
					if (theme == null) {
						return null;
					}
				}
			}
			Set<String> result = theme.getCategories();
			// Each overlay adds its categories when its stored checkbox is on, defaulting to the
			// overlay's own enabled flag.
			for (XmlRenderThemeStyleLayer t : theme.getOverlays()) {
				if (prefs.getBoolean(t.getId(), t.isEnabled()))
					result.addAll(t.getCategories());
			}
			return result;
		}
	};
	SharedPreferences prefs;
	PreferenceCategory themeSelectCategory;
	PreferenceCategory themeMenuCategory;
	private Context context;

	/**
	 * Rebuilds the style section: a list of visible base layers plus one checkbox per overlay of
	 * the selected layer.
	 */
	private void rebuildThemeMenu() {

		// remove all elements
		PreferenceCategory cat = themeMenuCategory;
		if (cat == null)
			return;
		// Cleared before the rebuild so a nested refresh during the rebuild returns early, and
		// restored at the end and before each early return, so later rebuilds still run.
		themeMenuCategory = null;
		cat.removeAll();

		// rebuild rendertheme menu
		if (themeSource == null) {
			themeMenuCategory = cat;
			return;
		}

		ListPreference menu = new ListPreference(this.context);
		menu.setKey(themeSource.getId());
		menu.setTitle(R.string.themeMenu);

		String language = Locale.getDefault().getLanguage();

		// Visible layers are counted first so both arrays can be sized exactly.
		int nitems = 0;

		Map<String, XmlRenderThemeStyleLayer> themes = themeSource.getLayers();
		for (XmlRenderThemeStyleLayer t : themes.values()) {
			if (t.isVisible())
				nitems++;
		}
		if (nitems == 0) {
			themeMenuCategory = cat;
			return;
		}

		CharSequence[] entries = new CharSequence[nitems];
		CharSequence[] entryValues = new CharSequence[nitems];
		int intemId = 0;
		for (XmlRenderThemeStyleLayer t : themes.values()) {
			if (t.isVisible()) {
				entries[intemId] = t.getTitle(language);
				entryValues[intemId] = t.getId();
				intemId++;
			}
		}

		menu.setEntries(entries);
		menu.setEntryValues(entryValues);
		menu.setEnabled(true);
		menu.setPersistent(true);

		menu.setDefaultValue(themeSource.getDefaultValue());
		// Added before reading the value, so getValue reflects the stored choice.
		cat.addPreference(menu);

		String themeOptionsKey = menu.getValue();
		// For example, a stored id that the current theme no longer has falls back to the default
		// layer, or to the first visible entry if the default is not a layer.
		if (themeOptionsKey == null || !themeSource.getLayers().containsKey(themeOptionsKey)) {
			if (themeSource.getLayers().containsKey(themeSource.getDefaultValue())) {
				themeOptionsKey = themeSource.getLayer(themeSource.getDefaultValue()).getId();
			} else {
				themeOptionsKey = (String) entryValues[0];
			}
		}

		menu.setSummary(themeSource.getLayer(themeOptionsKey).getTitle(language));
		List<XmlRenderThemeStyleLayer> options = themeSource.getLayer(themeOptionsKey).getOverlays();

		// Checkbox keys are the overlay ids, the same keys the callback reads with getBoolean.
		for (XmlRenderThemeStyleLayer to : options) {
			CheckBoxPreference opt = new CheckBoxPreference(this.context);
			opt.setKey(to.getId());
			opt.setPersistent(true);
			opt.setTitle(to.getTitle(language));
			opt.setChecked(to.isEnabled());
			cat.addPreference(opt);
		}

		themeMenuCategory = cat;
	}

	/**
	 * Lists every readable .xml file in the vector map directory, behind a built-in entry, under
	 * the key MapManager reads.
	 */
	private void populateThemeSelect() {

		// remove all elements
		PreferenceGroup cat = themeSelectCategory;
		if (cat == null)
			return;
		cat.removeAll();

		// read themes directory
		File d = new File(StoragePaths.getVectorMapDir(this.context));
		List<String> themeList = new ArrayList<>();
		if (d.exists() && d.isDirectory()) {
			File[] files = d.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.isFile() && f.canRead()) {
						String s = f.getName();
						if (s.toLowerCase(Locale.US).endsWith(".xml"))
							themeList.add(s);
					}
				}
			}
		}

		// One slot more than the file count, for the built-in entry at index 0.
		CharSequence[] entries = new CharSequence[themeList.size() + 1];
		CharSequence[] entryValues = new CharSequence[themeList.size() + 1];

		// add default theme
		entries[0] = "내부 기본 테마";
		// MapManager resolves this value as a file name in its themes directory; without such a
		// file it uses the internal default.
		entryValues[0] = "default";

		int i = 1;
		for (String item : themeList) {
			entries[i] = entryValues[i] = item;
			i++;
		}

		ListPreference menu = new ListPreference(this.context);
		menu.setKey("themeselect");
		menu.setTitle(R.string.themeSelect);
		menu.setEntries(entries);
		menu.setEntryValues(entryValues);
		menu.setEnabled(true);
		menu.setPersistent(true);
		menu.setDefaultValue(entryValues[0]);
		cat.addPreference(menu);

		// update label
		String lastOptionValue = menu.getValue();
		// The label shows the stored file name only while that file still exists and is readable;
		// otherwise it shows the built-in entry's label.
		CharSequence optionName = entries[0];
		if (lastOptionValue != null && !lastOptionValue.isEmpty()) {
			File f = new File(StoragePaths.getVectorMapDir(this.context), lastOptionValue);
			if (f.exists() && f.isFile() && f.canRead()) {
				optionName = lastOptionValue;
			}
		}
		menu.setSummary(optionName);
	}

	/**
	 * status is the raw percentage, so "50" shows as "50%" followed by the label for name.
	 */
	private static void updateSummary(Preference pref, String status, String name) {
		// ListPreference formats its summary with String.format, so "%%" shows as "%".
		pref.setSummary(status + "%% : 지도에 표시되는 " + name + " 크기 조정");
	}

	@Override
	public void onAttach(Context acontext) {
		super.onAttach(acontext);
		// Kept for building preferences and reading storage paths, since onCreatePreferences runs
		// after attach.
		this.context = acontext;
	}


	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// update Preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		setPreferencesFromResource(R.xml.map_settings, rootKey);
		prefs.registerOnSharedPreferenceChangeListener(this);
		prefsChanged = false;

		// update theme menu
		refreshHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				rebuildThemeMenu();
			}
		};

		Preference fontSizePref = (ListPreference) this.findPreference("map_font_size");
		if (fontSizePref != null) {
			fontSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object objValue) {
					updateSummary(preference, objValue.toString(), "글자");
					return true;
				}
			});
			// Shows the stored value at once; the listener only fires on later changes.
			String fontsize = prefs.getString("map_font_size", Integer.toString(50));
			updateSummary(fontSizePref, fontsize, "글자");
		}

		Preference symbolScalePref = (ListPreference) this.findPreference("map_symbol_scale");
		if (symbolScalePref != null) {
			symbolScalePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object objValue) {
					updateSummary(preference, objValue.toString(), "심볼");
					return true;
				}
			});
			String fontsize = prefs.getString("map_symbol_scale", Integer.toString(50));
			updateSummary(symbolScalePref, fontsize, "심볼");
		}

		/* Theme select */
		themeSelectCategory = (PreferenceCategory) findPreference("renderthemeselect");
		populateThemeSelect();

		/* Show style settings */
		themeMenuCategory = (PreferenceCategory) findPreference("renderthememenu");
		rebuildThemeMenu();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A new base layer selection needs a rebuild to show that layer's overlays.
		if (themeSource != null && themeSource.getId().equals(key)) {
			rebuildThemeMenu();
		} else if ("themeselect".equals(key)) {
			populateThemeSelect();

			// force reloading theme
			themeSource = null;
			MapManager m = MapManager.instance;
			if (m != null) {
				m.reloadTheme();
			}
		}
		MapSettingsFragment.prefsChanged = true;
	}
}
