/*
 * Builds the map settings screen from two dynamic groups: a list of theme XML files found under
 * the themes directory plus a built-in default, and a style list with overlay checkboxes taken
 * from the render theme's style menu. The style menu arrives through the static categoryProvider
 * callback. That callback stores the menu in a static field, computes the active category set from
 * saved preferences, and posts a delayed message to a main-thread handler that rebuilds the menu
 * group. Preference changes return through onSharedPreferenceChanged. A style change rebuilds the
 * overlay checkboxes, while a theme file change clears the stored menu and asks MapManager to
 * reload the theme. Long-pressing the theme list offers to delete the selected theme, after which
 * the handler rebuilds the file list.
 */
package org.mapsforge.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.map.MapManager;
import appcontext.AppContextHolder;
import com.brilanix.android.nadeuli.R;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;

public class MapsForgeSettingsFragment  extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	SharedPreferences preferences;
 
	PreferenceCategory themeSelectCategory;
	PreferenceCategory themeMenuCategory;
	
	private Context context;
	
	
	/**
	 * Re-entry guard for refreshThemeMenu, so a rebuild cannot start while another one is running.
	 */
	boolean updating;
	/**
	 * Set while a newly built preference is added to its category, so onSharedPreferenceChanged
	 * ignores any write made during attachment.
	 */
	boolean suppressListener;
	
	/**
	 * Reset when the screen is created and set by every change that gets past suppressListener.
	 */
	public static boolean themeChanged=false;


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context=context;
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	
		setPreferencesFromResource(R.xml.map_preferences, rootKey);

        preferences.registerOnSharedPreferenceChangeListener(this);
        
        themeChanged=false;
        
        // Message 1 rebuilds the style menu and message 2 rebuilds the theme file list. The
        // handler is static so that categoryProvider and deleteTheme, both static, can reach the
        // current screen.
        reloadHandler=new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case 1:
					refreshThemeMenu();
					break;
				case 2:
					buildThemeSelect();
					break;
				}
			}
        };

        ListPreference preferenceFontSize=(ListPreference)findPreference("map_font_size");
        if( preferenceFontSize!=null ) {
        	preferenceFontSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					setSizeSummary(preference,newValue.toString(),"글자");
                    return true;
				}
        	});
        	// Shows the stored value on first display, or "50" when none is stored.
        	setSizeSummary(preferenceFontSize,preferences.getString("map_font_size", "50"),"글자");
        }

        ListPreference preferenceSymbolScale=(ListPreference)findPreference("map_symbol_scale");
        if( preferenceSymbolScale!=null ) {
        	preferenceSymbolScale.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					setSizeSummary(preference,newValue.toString(),"심볼");
                    return true;
				}
        	});
        	setSizeSummary(preferenceSymbolScale,preferences.getString("map_symbol_scale", "50"),"심볼");
        }

		themeSelectCategory = (PreferenceCategory) findPreference("renderthemeselect");
	    buildThemeSelect();
		
	    themeMenuCategory = (PreferenceCategory) findPreference("renderthememenu");
	    refreshThemeMenu();
	}

	private void refreshThemeMenu() {
		if( updating ) return;
		updating=true;

		buildThemeMenu();

		updating=false;
	}

	private void buildThemeMenu() {
		if( themeMenuCategory==null ) return;

		themeMenuCategory.removeAll();

		// No style menu has been delivered yet, so the category stays empty until categoryProvider
		// posts message 1.
		if( themeCatalog==null ) {

			return;

		}else {

			ListPreference selectLp=new ListPreference(context);
			selectLp.setKey(themeCatalog.getId());
			selectLp.setTitle(R.string.theme_style);

			String language=Locale.getDefault().getLanguage();

			Map<String, XmlRenderThemeStyleLayer> themeEntries= themeCatalog.getLayers();

			// The first pass only counts visible layers so the arrays can be sized. With no
			// visible layer the category stays empty.
			int cnt=0;
			for(XmlRenderThemeStyleLayer entry: themeEntries.values()) {
				if( entry.isVisible() ) cnt++;
			}

			if( cnt==0 ) {
				return;
			}
			CharSequence themeNames[]=new CharSequence[cnt];
			CharSequence themeValues[]=new CharSequence[cnt];

			cnt=0;
			for(XmlRenderThemeStyleLayer entry: themeEntries.values()) {
				if( entry.isVisible() ) {
					themeNames[cnt]=entry.getTitle(language);
					themeValues[cnt]=entry.getId();
					cnt++;
				}
			}

			selectLp.setEntries(themeNames);
			selectLp.setEntryValues(themeValues);
			selectLp.setEnabled(true);
			selectLp.setPersistent(true);

			selectLp.setDefaultValue(themeCatalog.getDefaultValue());

			suppressListener=true;
			themeMenuCategory.addPreference(selectLp);
			suppressListener=false;

			// If the stored id is missing or unknown, fall back to the catalog default when it is
			// a known layer, otherwise to the first visible layer. For example, stored "x" with an
			// unknown default gives themeValues[0].
			String id=selectLp.getValue();
			if( id==null || !themeCatalog.getLayers().containsKey(id) ) {
				if( themeCatalog.getLayers().containsKey(themeCatalog.getDefaultValue()) ) {
					id = themeCatalog.getLayer(themeCatalog.getDefaultValue()).getId();
				}else {
					id = (String) themeValues[0];
				}
			}

			selectLp.setSummary(themeCatalog.getLayer(id).getTitle(language));

			XmlRenderThemeStyleLayer themeEntry=themeCatalog.getLayer(id);

			// Each checkbox uses the overlay id as its key and isEnabled as its fallback, the same
			// key and fallback categoryProvider reads.
			List<XmlRenderThemeStyleLayer> menuEntries= themeEntry.getOverlays();
			for(XmlRenderThemeStyleLayer entry: menuEntries) {
				CheckBoxPreference menuCp=new CheckBoxPreference(context);
				menuCp.setKey(entry.getId());
				menuCp.setPersistent(true);
				menuCp.setTitle(entry.getTitle(language));
				menuCp.setChecked(entry.isEnabled());

				themeMenuCategory.addPreference(menuCp);
			}

		}

	}

	static XmlRenderThemeStyleMenu themeCatalog;
	static Handler reloadHandler;

	private void buildThemeSelect() {

		if( themeSelectCategory==null ) return;

		themeSelectCategory.removeAll();

		String dirPath= MapManager.themesDir;

		File f=new File(dirPath);
		ArrayList<String> themeList=new ArrayList<>();
		if( f.exists() && f.isDirectory() ) {
			// Top-level files are listed by name, and files one folder deep as "folder/name.xml".
			collectThemeFiles(f, themeList, true);
		}

		// Slot 0 is reserved for the built-in theme. For example, files a.xml and d/b.xml give
		// three entries: "default", "a.xml" and "d/b.xml".
		CharSequence themeNames[]=new CharSequence[themeList.size()+1];
		CharSequence themeValues[]=new CharSequence[themeList.size()+1];
		themeNames[0]="내부 기본 테마";
		themeValues[0]="default";

		int cnt=1;
		for(String theme: themeList) {
			themeNames[cnt]=themeValues[cnt]=theme;
			cnt++;
		}

		LongPressListPreference selectLp=new LongPressListPreference(context);
		selectLp.setKey("themeselect");
		selectLp.setTitle(R.string.theme_select);

		selectLp.setEntries(themeNames);
		selectLp.setEntryValues(themeValues);
		selectLp.setEnabled(true);
		selectLp.setPersistent(true);

		selectLp.setDefaultValue(themeValues[0]);

		// Always returns true so the choice is saved; an unreadable file only changes the summary
		// to the built-in name.
		selectLp.setOnPreferenceChangeListener((preference, o) -> {
			String themeName=(String)o;

			File themeFile=new File(MapManager.themesDir,themeName);
			if( themeFile.isFile() && themeFile.canRead() ) {
				preference.setSummary(themeName);
			}else {
				preference.setSummary(themeNames[0]);
			}
			return true;
		});

		suppressListener=true;
		themeSelectCategory.addPreference(selectLp);
		suppressListener=false;

		// Read after adding, when the stored value has been loaded. A stored file that no longer
		// exists is reset to "default". That reset is written with suppressListener off, so it
		// reaches onSharedPreferenceChanged as a "themeselect" change.
		String value=selectLp.getValue();
		CharSequence summary=value;
		if( value==null || value.isEmpty() || value.contentEquals(themeValues[0]) ) {
			summary=themeNames[0];
		}else {
			File themeFile=new File(dirPath,value);
			if( !themeFile.isFile() || !themeFile.canRead() ) {
				selectLp.setValue(themeValues[0].toString());
				summary=themeNames[0];
			}
		}

		selectLp.setSummary(summary);

	}

	/**
	 * A theme list whose row reacts to a long press by offering to delete the currently selected
	 * theme.
	 */
	public static class LongPressListPreference extends ListPreference {

		public LongPressListPreference (android.content.Context context) {
			super(context);
		}

		private boolean confirmDelete(View view) {

			String theme= getValue();
			// The built-in theme cannot be deleted, but the long press is still consumed.
			if( "default".equals(theme) ) return true;

			CharSequence name=getEntry();
			new AlertDialog.Builder(getContext())
					.setMessage("'"+name+"' 테마를 삭제하시겠습니까?")
					.setPositiveButton("예", (dialog, id) -> deleteTheme(theme, dialog, id))
					.setNegativeButton("아니오",null)
					.show();

			return true;
		}

		private static void deleteTheme(String theme, DialogInterface dialog, int id) {
			// A value with "/" after its first character names a file in a subfolder, and the
			// whole folder is removed. For example, "d/b.xml" deletes themesDir/d.
			int pos=theme.indexOf("/");
			if( pos>0 ) {
				String folder=theme.substring(0,pos);
				File dir=new File(MapManager.themesDir,folder);
				deleteRecursively(dir);

			}else {
				File themeFile=new File(MapManager.themesDir,theme);
				if( themeFile.exists() ) themeFile.delete();
			}

			// Rebuilding the list also resets the selection to "default" if the deleted file was
			// selected.
			if( reloadHandler!=null ) reloadHandler.sendEmptyMessage(2);
		}

		@Override
		public void onBindViewHolder(PreferenceViewHolder holder) {
			super.onBindViewHolder(holder);

			// Attached on every bind because row views are reused.
			holder.itemView.setOnLongClickListener(view -> {
                return confirmDelete(view);
            });
		}

	}

	/**
	 * Chooses the active layer from the stored style id, else the catalog default, else the first
	 * visible layer, and returns null when none is found. The result is that layer's categories
	 * plus those of every overlay whose stored flag, defaulting to isEnabled, is true.
	 */
	static public XmlRenderThemeMenuCallback categoryProvider = new XmlRenderThemeMenuCallback() {
		@Override
		public Set getCategories(XmlRenderThemeStyleMenu themeCatalog1) {
			themeCatalog=themeCatalog1;
			
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.context);
			
			String themeSelect= preferences.getString(themeCatalog.getId(), themeCatalog.getDefaultValue());
			XmlRenderThemeStyleLayer themeNow = themeCatalog.getLayer(themeSelect);
			if (themeNow == null) {
				themeNow = themeCatalog.getLayer(themeCatalog.getDefaultValue());
				if (themeNow == null) {
					Collection<XmlRenderThemeStyleLayer> themes= themeCatalog.getLayers().values();
					for (XmlRenderThemeStyleLayer theme : themes) {
						if (theme.isVisible()) {
							themeNow = themeCatalog.getLayer(theme.getId());
							break;
						}
					}

					if (themeNow == null) {
						return null;
					}
				}
			}

			Set<String> lst = themeNow.getCategories();
			for (XmlRenderThemeStyleLayer menu : themeNow.getOverlays()) {
				if (preferences.getBoolean(menu.getId(), menu.isEnabled())) {
					lst.addAll(menu.getCategories());
				}
			}


			// Rebuilds the menu on the main thread after a short delay, since this callback does
			// not run in the fragment.
			if( reloadHandler!=null ) reloadHandler.sendEmptyMessageDelayed(1, 100);

			return lst;
		}
	};



	/**
	 * Serves both size lists; the summary starts with the selected percentage value.
	 */
	private static void setSizeSummary(Preference pf, String s, String desc) {
		pf.setSummary(s+"%% : 지도에 표시되는 "+desc+" 크기 조정"); 
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		
		if( suppressListener ) return;
		
		// A key equal to the menu id means the style changed, so the overlay checkboxes are
		// rebuilt. Overlay checkbox keys fall through and only set themeChanged.
		if( themeCatalog!=null && themeCatalog.getId().equals(key) ) {

			refreshThemeMenu();

		}else if( "themeselect".equals(key) ){

			// The old menu no longer applies. The style group stays empty until the reloaded theme
			// delivers a new menu through categoryProvider.
			themeCatalog=null;

			MapManager store=MapManager.instance;
			if( store!=null ) store.reloadTheme();

		}
		
		themeChanged=true;

	}

	
    /**
     * Only the top level is called with subFolder true, so the search goes one folder deep.
     * Matching ".xml" ignores case, and a folder that cannot be listed adds nothing.
     */
    static void collectThemeFiles(File fromDir, ArrayList<String> list, boolean subFolder) {

		File[] files=fromDir.listFiles();
		if( files==null ) return;

		for(File file: files) {
			if( file.isFile() && file.canRead() ) {
				String name=file.getName();
				if( name.toLowerCase(Locale.US).endsWith(".xml") ) {
					if( subFolder ) {
						list.add(name);
					}else {
						list.add(fromDir.getName()+"/"+name);
					}
				}
			}else if( subFolder && file.isDirectory() ) {
		        collectThemeFiles(file, list, false);
		    }
		}
    }

	/**
	 * Deletes files depth-first, then the emptied directory. It returns without deleting anything
	 * when the directory is absent or cannot be listed.
	 */
	static void deleteRecursively(File dir) {

		if( !dir.exists() ) return;

		File[] files=dir.listFiles();
		if( files==null ) return;

	    for(File file: files) {
	        if (file.isDirectory()) deleteRecursively(file);
	        else file.delete();
	    }
	    
	    dir.delete();
	  }
}
