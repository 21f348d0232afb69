/*
 * Lets the user pick the map provider and layer from three tabs (online, offline and download) and
 * hands the chosen position and zoom back to the caller. initMapLists builds shared static lists
 * of group titles and per-group layer rows. It uses the built-in providers plus any user providers
 * that readUserMapFile parsed from usermap.txt. refreshList turns these lists into an expandable
 * list adapter for the current tab. On the offline tab it scans stored maps, MBTiles sets and
 * vector files, and records each visible group's provider in groupMaps. A child click runs
 * applyMap to switch the global provider and zoom range, then either returns an intent or opens
 * the save screen. The context menu on offline rows drives delete, rename and resume dialogs
 * through the selectedMap and selectedSubIndex fields it sets first. onCreate records the incoming
 * provider so onBackPressed can put it back.
 */
package com.brilanix.android.nadeuli.mapviewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brilanix.android.nadeuli.actions.MapSave;
import com.brilanix.android.nadeuli.util.DialogHelper;
import com.brilanix.android.nadeuli.util.ErrorLogger;
import com.brilanix.android.nadeuli.util.ProgressDialogHelper;
import com.brilanix.android.nadeuli.util.StoragePaths;
import com.brilanix.android.nadeuli.util.UiHelper;
import com.brilanix.maps.android.maps.MapViewPosition;
import com.brilanix.maps.android.maps.ScaleBar;
import com.brilanix.maps.android.maps.ZoomControlsOverlay;

import com.brilanix.android.nadeuli.R;
import app.map2.CompositeTileSource;
import app.map2.GoogleTileSource;
import app.map2.MapsforgeSource;
import app.map2.MbTilesSource;
import app.map2.NaverHdTileSource;
import app.map2.NaverMapSource;
import app.map2.OfflineMapFiles;
import app.map2.OpenStreetMapSource;
import app.map2.TileLoader;
import app.map2.UrlTemplateLayer;
import app.map2.WcongMapSource;
import app.map2.Wgs84MapSource;
import app.storage.FileMap;
import app.storage.MbtilesReader;
import download.DownloadManager;
import geo.map.E7Point;
import geo.map.MapProjection;
import geo.map.MapProviderRegistry;
import app.tiles.TileCache;
import vectormap.VectorMapSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The list fields are static, so they outlive each instance of the screen and are rebuilt only
 * when initMapLists decides that the user map file or the download setting has changed.
 */
@SuppressLint("SuspiciousIndentation")
public class MapSelect extends Activity {
    /**
     * Group rows for the online tab, one map with the key "map" per active provider, in activeMaps
     * order. The child click uses the group position directly as an index into activeMaps.
     */
    public static List onlineMaps = null;
    /**
     * One list of layer rows per provider, parallel to onlineMaps. Each row holds the keys layer,
     * submap and desc.
     */
    static List onlineSubmaps = null;
    /**
     * Number of groups that refreshList last put on the offline tab. The click and menu handlers
     * reject any group position at or beyond it.
     */
    private static int groupCount;
    /**
     * Group rows for the download tab. It is filled only while downloadEnabled is true, so it can
     * be empty.
     */
    private static List downloadMaps = null;
    /**
     * One list per provider, parallel to activeMaps even when download is off (each list is then
     * empty). A list holds the same row objects as onlineSubmaps, so a row's "layer" value is its
     * index in the full layer table.
     */
    private static List downloadSubmaps = null;
    /// 오프라인 지도 제목
    public static ArrayList mapTitles = null;
    /// 파일에서 읽은 타일셋 리스트
    public static ArrayList childLists = null;
    /**
     * Last-modified time of usermap.txt when it was last parsed. When the file still has this
     * time, readUserMapFile skips reading it again.
     */
    static long usermapModified = 0;
    /**
     * Set once the lists have been built. onCreate clears it when the download setting flips,
     * which forces a rebuild even if usermap.txt is unchanged.
     */
    public static boolean usermapLoaded = false;
    /**
     * Kept equal to FileMap.isOnExternalStorage by onCreate. It gates the download entries and the
     * edit items of the offline menu.
     */
    static boolean downloadEnabled = false;
    /**
     * Slot table indexed by map id in selectMap. Null slots are skipped when activeMaps is built,
     * and initMapLists overwrites slots 7, 8 and 9 with the user providers.
     */
    private static final MapProjection[] builtinMaps = {
        new NaverMapSource(),
        null,
        new GoogleTileSource(),
        new OpenStreetMapSource(),
        null,
        null, null, null, null, null, null, null};
    /**
     * The non-null builtinMaps entries in slot order, so group positions on the online and
     * download tabs index straight into it.
     */
    public static MapProjection[] activeMaps = null;
    /**
     * Single shared instances. Other code compares providers against them by reference to choose
     * the MBTiles, vector or stored-tile path.
     */
    public static MbTilesSource dbMap = new MbTilesSource();
    public static MapsforgeSource vectorMap = new MapsforgeSource();
    public static NaverHdTileSource offlineMap = new NaverHdTileSource();
    /**
     * Provider of each offline-tab group by position, filled by refreshList. initMapLists resizes
     * it to activeMaps.length + 3.
     */
    private static MapProjection[] groupMaps = new MapProjection[builtinMaps.length];
    /**
     * Providers built from usermap.txt lines, split by coordinate system: 8, 7, and anything else.
     * Each stays null when no line of its kind was read.
     */
    static WcongMapSource userMapKind8 = null;
    static Wgs84MapSource userMapKindOther = null;
    static CompositeTileSource userMapKind7 = null;

    ExpandableListView listView;
    /**
     * Target of the context menu, set in onCreateContextMenu and read by the dialog listeners.
     * selectedSubIndex is negative when the group row itself was long-pressed.
     */
    MapProjection selectedMap;
    /**
     * Label shown in the delete and rename dialogs, taken from the text of the pressed row.
     */
    private String mapName = "";
    int selectedSubIndex;
    Button onlineTab;
    Button offlineTab;
    Button downloadTab;
    /**
     * The provider, offline flag and layer index that were active when the screen opened.
     * onBackPressed uses them to restore that state.
     */
    MapProjection currentMap;
    boolean restoreOnBack;
    int savedSubMapIndex;
    /**
     * True when the pressed stored record has a non-zero timestamp. It only changes the message of
     * the resume dialog.
     */
    boolean checkMode;
    /**
     * View id of the selected tab button. It stays -1 until onCreate sets it.
     */
    int currentTab = -1;
    /**
     * Passed on to FileMap.removeMap. The delete menu items set it before their confirm dialog
     * opens.
     */
    boolean titleOnly = false;

    /**
     * Shared by the three delete menu items. They differ only through titleOnly and
     * selectedSubIndex.
     */
    private final DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dlg, int w) {
            deleteSelectedMap();
        }
    };

    /**
     * Assigned each time the rename dialog is inflated, and read by renameListener when OK is
     * pressed.
     */
    private EditText nameEdit;

    private final DialogInterface.OnClickListener renameListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dlg, int w) {
            String name = nameEdit.getText().toString();
            // The new name is stored for the record at selectedSubIndex, and the list is then
            // rebuilt to show it.
            FileMap.setMapName(selectedMap, selectedSubIndex, name);
            refreshList();
        }
    };


    /**
     * Starts the download for the selected stored record with no Wi-Fi check. wifiDownloadListener
     * uses it as the OK action after its warning.
     */
    private final DialogInterface.OnClickListener resumeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dlg, int w) {
            // The saved record supplies the zone, origin, size and level range, so the download
            // covers the same area as before.
            FileMap.MapInfo mi = FileMap.readMapInfo(selectedMap, selectedSubIndex);
            if(mi != null) {
                selectedMap.setLayerIndex(mi.zone);
                applyMap(selectedMap);
                // If a download is already running, nothing new is started.
                if (!DownloadManager.downloading) {
                    DownloadManager.startDownload(
                            MapSelect.this, new E7Point(mi.originLatitude, mi.originLongitude),
                            mi.width, mi.height, mi.minLevel, mi.maxLevel, selectedSubIndex,
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Called back by the download manager, so the list shows the
                                    // new state.
                                    refreshList();
                                }
                            });
                }
            }
        }
    };

    /**
     * Does the same as resumeListener, but first asks for confirmation when the active network has
     * no Wi-Fi transport.
     */
    private final DialogInterface.OnClickListener wifiDownloadListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dlg, int w) {
            FileMap.MapInfo mi = FileMap.readMapInfo(selectedMap, selectedSubIndex);
            if(mi != null) {
                selectedMap.setLayerIndex(mi.zone);
                // The provider is switched before the network check, so it stays applied even if
                // the warning is then cancelled.
                applyMap(selectedMap);
                if (!DownloadManager.downloading) {
                    if (!isWifiConnected()) {
                        // Confirm download
                        DialogHelper.newBuilder(
                                MapSelect.this).
                                setMessage("Wifi로 연결되어 있지 않습니다. 계속하시겠습니까?").
                                setNegativeButton(android.R.string.cancel, null).
                                setPositiveButton(android.R.string.ok, resumeListener).
                                create().show();

                    } else {
                        DownloadManager.startDownload(
                                MapSelect.this, new E7Point(mi.originLatitude, mi.originLongitude),
                                mi.width, mi.height, mi.minLevel, mi.maxLevel, selectedSubIndex,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshList();
                                    }
                                });
                    }
                }
            }
        }
    };



    /**
     * Moves the selected state between the three tab buttons by view id and rebuilds the list.
     * Clicking the tab that is already current does nothing.
     */
    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int tab = v.getId();
            if (tab != currentTab) {
                // onCreate sets currentTab before any click can arrive, so this lookup finds the
                // button that was selected before.
                View old = findViewById(currentTab);
                old.setSelected(false);
                if (tab == R.id.online_tab) {
                    onlineTab.setSelected(true);
                    currentTab = R.id.online_tab;
                } else if (tab == R.id.offline_tab) {
                    offlineTab.setSelected(true);
                    currentTab = R.id.offline_tab;
                }else if (tab == R.id.download_tab) {
                    downloadTab.setSelected(true);
                    currentTab = R.id.download_tab;
                }
                refreshList();
            }
        }
    };


    /**
     * Handles a click on a layer or file row. MBTiles and vector files, stored tile maps, and
     * online or download layers each take their own branch. On success the provider is applied,
     * then either the result goes back to the caller or the save screen opens.
     */
    ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            MapProjection map = null;
            if (currentTab == R.id.offline_tab) {
                // Offline positions index groupMaps, which only refreshList fills. The other tabs
                // index activeMaps.
                if (groupPosition < 0 || groupPosition >= groupCount) return false;
                map = groupMaps[groupPosition];
            } else {
                if (groupPosition < 0 || groupPosition >= activeMaps.length) return false;
                map = activeMaps[groupPosition];
            }
            if(map == null)  return false;
            Intent i;
            // Reference comparison against the shared instances picks the file-based branch.
            if(map == dbMap || map == vectorMap) {
                // These providers appear only on the offline tab, so childLists here is the list
                // that refreshList built for that tab.
                List dbList = (List) childLists.get(groupPosition);
                if(dbList != null) {
                    // Each MBTiles or vector row carries its file name under the key org_name.
                    Map entry = (Map) dbList.get(childPosition);
                    if(entry != null) {
                        String name = (String) entry.get("org_name");
                        if(name != null) {
                            FileMap.MapInfo mi;
                            if(map == dbMap) {
                                mi = MbtilesReader.readTileSetInfo(name);
                            }
                            else {
                                mi = OfflineMapFiles.readMapInfo(name);
                            }
                            if (mi != null) {
                                // For the providers used here, getMinLevel() is used as the lowest
                                // zoom and getMaxLevel() as the highest. The range is narrowed to
                                // the file's levels only when the file reports a valid range (max
                                // >= min).
                                int low = map.getMinLevel();
                                int high = map.getMaxLevel();
                                // For example, provider levels 0 to 19 and a file that reports 5
                                // to 14 give low 5 and high 14.
                                if (mi.totalMaxLevel >= mi.totalMinLevel) {
                                    if(mi.totalMaxLevel < high) {
                                        high = mi.totalMaxLevel;
                                    }
                                    if(low < mi.totalMinLevel) {
                                        low = mi.totalMinLevel;
                                    }
                                }
                                ZoomControlsOverlay.setZoomRange(low, high);

                                i = new Intent();
                                i.putExtra("pos", childPosition);
                                i.putExtra("locname", mi.name);
                                // The extras "lon" and "lat" are filled from originLongitude and
                                // originLatitude. Receivers of this intent read them under those
                                // keys.
                                i.putExtra("lon", mi.originLongitude);
                                i.putExtra("lat", mi.originLatitude);
                                // The start zoom is the midpoint of the range, rounded down: 5 and
                                // 14 give 9.
                                i.putExtra("zoom", (low+high)/2);
                                if(map == dbMap) {
                                    // Mode 2 is set for the MBTiles provider and mode 3 for vector
                                    // files. onBackPressed sets the same values when restoring.
                                    TileLoader.setMode(2);
                                    dbMap.setFilePath(name);
                                }
                                else {
                                    TileLoader.setMode(3);

                                    // Vector support is initialised before the vector provider is
                                    // given its file path.
                                    VectorMapSupport.init(MapSelect.this);
                                    vectorMap.setMapPath(name);
                                }
                                applyMap(map);
                                setResult(RESULT_OK, i);
                                // finish returns the extras to the activity that started this
                                // screen for a result.
                                finish();
                                return true;
                            }
                        }
                    }
                }
                // A missing row, a missing name or unreadable file info returns false and leaves
                // the screen open.
                return false;
            }
            else {
                // Any open MBTiles database is closed before switching to a provider that does not
                // use it.
                MbtilesReader.closeDatabase();
                i = new Intent();
                if (currentTab == R.id.offline_tab) {
                    // 오프라인 파일 지도 선택
                    FileMap.MapInfo mi = FileMap.readMapInfo(map, childPosition);
                    if (mi == null) {
                        return false;
                    }
                    // For file maps, the stored zone is used as the layer index. On the online
                    // and download tabs, the row's layer is used instead.
                    map.setLayerIndex(mi.zone);
                    int high = map.getMaxLevel();
                    int low = map.getMinLevel();
                    // For example, a record with levels 7 to 16 on a provider with 6 to 18 keeps 7
                    // to 16, so the start zoom is 11.
                    if (mi.totalMaxLevel >= mi.totalMinLevel) {
                        if(mi.totalMaxLevel < high) {
                            high = mi.totalMaxLevel;
                        }
                        if(low < mi.totalMinLevel) {
                            low = mi.totalMinLevel;
                        }
                    }
                    ZoomControlsOverlay.setZoomRange(low, high);
                    // Offline tile loading is turned on for stored maps and off for online or
                    // download layers.
                    TileLoader.setOffline(true);
                    i.putExtra("pos", childPosition);
                    i.putExtra("locname", mi.name);
                    i.putExtra("lon", mi.originLongitude);
                    i.putExtra("lat", mi.originLatitude);
                    i.putExtra("zoom", (low + high) / 2);
                } else {
                    // 온라인/다운로드 지도 선택
                    // The download list leaves out some layers, so its rows carry their layer index.
                    int layer = childPosition;
                    if (currentTab == R.id.download_tab) {
                        // The index is parsed back from the string that addMapEntries stored in
                        // the row.
                        layer = Integer.parseInt((String) ((Map) ((List) downloadSubmaps.get(groupPosition)).get(childPosition)).get("layer"));
                    }
                    map.setLayerIndex(layer);
                    int high = map.getMaxLevel();
                    // Online and download layers use the provider's full level range.
                    ZoomControlsOverlay.setZoomRange(map.getMinLevel(), high);
                    TileLoader.setOffline(false);
                }
                // applyMap reads the current provider's map id before replacing it, so it
                // must run after the layer index has been set and before the activity finishes.
                applyMap(map);
                // On the download tab the save screen is started while this screen stays open, and
                // no result is set.
                if (currentTab == R.id.download_tab) {
                    // 다운로드 탭에서는 지도 저장 화면을 연다.
                    i = new Intent(MapSelect.this, MapSave.class);
                    startActivity(i);
                } else {
                    setResult(RESULT_OK, i);
                    finish();
                }
                return true;
            }
        }
    };

    /**
     * Appends one provider's entries so that every list keeps the same index per provider. Its
     * titles go to the online and offline group lists, and to the download list when enabled. Its
     * layer rows go to onlineSubmaps and downloadSubmaps. Each row takes submap and desc from the
     * first two table columns, and layer from its position in the table.
     */
    static void addMapEntries(MapProjection map)
    {
        Map<String, String> m = new HashMap<String,String>();
        m.put("map", "온라인 " + map.getName());
        onlineMaps.add(m);
        m = new HashMap<String,String>();
        m.put("map", "오프라인 " + map.getName());
        mapTitles.add(m);
        if(downloadEnabled) {
            m = new HashMap<String, String>();
            m.put("map", "다운로드 " + map.getName());
            downloadMaps.add(m);
        }
        List submap = new ArrayList();
        List submap_ext = new ArrayList();
        int layer = 0;
        for (String[] sub : map.getLayerTable()) {
            m = new HashMap<String, String>();
            m.put("layer", Integer.toString(layer++));
            m.put("submap", sub[0]);
            m.put("desc", sub[1]);
            submap.add(m);
            // A layer joins the download rows only when its third column is non-null. The same row
            // object is shared with the online list.
            if (downloadEnabled && sub[2] != null) {
                submap_ext.add(m);
            }
        }
        onlineSubmaps.add(submap);
        // The list is added even when empty, so downloadSubmaps stays parallel to activeMaps.
        downloadSubmaps.add(submap_ext);
    }



    /**
     * On the offline tab, builds groups only for sources that have content, in this order:
     * offlineMap, each active map, MBTiles, then vector files. It writes each group's provider
     * into groupMaps and the total into groupCount. The other tabs reuse the static lists.
     */
    private void refreshList() {
        SimpleExpandableListAdapter adapter;
        if(currentTab == R.id.offline_tab) {
            ArrayList groupList = new ArrayList();
            childLists = new ArrayList();
            // mapTitles index 0 is offlineMap's title, 1 to activeMaps.length are the active maps,
            // then come the DB and vector titles. n walks these titles while index counts only the
            // groups that are kept.
            Map t = (Map)mapTitles.get(0);
            List ml = FileMap.listMaps(offlineMap, t);
            int index = 0;
            // FileMap rows stay in record order, because child positions are used as mapinfo.dat
            // record indexes.
            if(!ml.isEmpty()) {
                groupMaps[index] = offlineMap;
                groupList.add(t);
                childLists.add(ml);
                ++index;
            }
            // For example, with four active maps the DB title is at n = 5 and the vector title at
            // 6. If only the second active map and the vector files have entries, they go to
            // groupMaps positions 0 and 1 and groupCount becomes 2.
            int n = 1;
            for(MapProjection map : activeMaps) {
                t = (Map)mapTitles.get(n);
                ml = FileMap.listMaps(map, t);
                if(!ml.isEmpty()) {
                    groupMaps[index] = map;
                    groupList.add(t);
                    childLists.add(ml);
                    ++index;
                }
                n++;
            }
            t = (Map)mapTitles.get(n);
            ml = MbtilesReader.listTileSets(t);
            if(ml != null && !ml.isEmpty()) {
                // Sorting is fine here because the click handler finds the file through the row's
                // org_name, not through its position.
                sortBySubmap(ml);
                groupMaps[index] = dbMap;
                groupList.add(t);
                childLists.add(ml);
                ++index;
            }
            // groupMaps has room for activeMaps.length + 3 entries: offlineMap, every active map,
            // DB and vector.
            t = (Map)mapTitles.get(++n);
            ml = OfflineMapFiles.listMapFiles(t);
            if(ml != null && !ml.isEmpty()) {
                sortBySubmap(ml);
                groupMaps[index] = vectorMap;
                groupList.add(t);
                childLists.add(ml);
                ++index;
            }
            groupCount = index;
            // Offline groups show "map" and "desc", and their children show "submap" and "desc",
            // each on two text lines.
            adapter = new SimpleExpandableListAdapter(
                    MapSelect.this, groupList, R.layout.map_list_item,
                    new String[]{"map", "desc"}, new int[]{android.R.id.text1, android.R.id.text2},
                    childLists, R.layout.map_list_item, new String[]{"submap", "desc"},
                    new int[]{android.R.id.text1, android.R.id.text2});
        }
        else {
            // Online and download groups show only the title. Their children use the shared layer
            // rows for the chosen tab.
            adapter = new SimpleExpandableListAdapter(
                    MapSelect.this, currentTab == R.id.online_tab ? onlineMaps : downloadMaps, android.R.layout.simple_expandable_list_item_1,
                    new String[]{"map"}, new int[]{android.R.id.text1},
                    currentTab == R.id.online_tab ? onlineSubmaps : downloadSubmaps, R.layout.map_list_item,
                    new String[]{"submap", "desc"}, new int[]{android.R.id.text1, android.R.id.text2});

        }
        listView.setAdapter(adapter);
    }

    /**
     * Rebuilds every static list when readUserMapFile reports a change or when no build has
     * happened yet. Otherwise it returns at once.
     */
    static void initMapLists(Context ctx) {
        if(!readUserMapFile(ctx)) {
            if (usermapLoaded)
                return;
        }
        usermapLoaded = true;

        // The user providers fill slots 7 to 9. A null one leaves its slot empty and drops out of
        // activeMaps.
        builtinMaps[7] = userMapKind7;
        builtinMaps[8] = userMapKind8;
        builtinMaps[9] = userMapKindOther;
        int count = 0;
        // For example, the three built-in entries plus one user provider give a count of 4.
        for(MapProjection map : builtinMaps){
            if(map != null) count++;
        }
        activeMaps = new MapProjection[count];
        int i = 0;
        for(MapProjection map : builtinMaps){
            if(map != null) activeMaps[i++] = map;
        }

        // Three extra slots for offlineMap, the DB map and the vector map, on top of every active
        // map.
        groupMaps = new MapProjection[activeMaps.length + 3]; // add three maps for offline maps
        onlineMaps = new ArrayList<Map<String,String>>(activeMaps.length);
        downloadMaps = new ArrayList<Map<String,String>>(activeMaps.length);
        mapTitles = new ArrayList<Map<String,String>>(activeMaps.length);
        onlineSubmaps = new ArrayList<List<Map<String, String>>>(activeMaps.length);
        downloadSubmaps = new ArrayList<List<Map<String, String>>>(activeMaps.length);

        // offlineMap's title goes first and the DB and vector titles go last, giving mapTitles
        // activeMaps.length + 3 entries. refreshList relies on that layout.
        Map<String,String> m = new HashMap<String,String>();
        m.put("map", "오프라인 " + offlineMap.getName());
        mapTitles.add(m);

        for(MapProjection map : activeMaps) {
            addMapEntries(map);
        }

        // 오프라인 DB 지도
        m = new HashMap<String,String>();
        m.put("map", "오프라인 DB 지도");
        mapTitles.add(m);

        // 가장 마지막 지도는 벡터 지도
        m = new HashMap<String,String>();
        m.put("map", "오프라인 벡터 지도");
        mapTitles.add(m);

    }

    /**
     * Read usermap.txt
     * @param ctx ui context
     * @return true if the map lists have to be rebuilt
     */
    static boolean readUserMapFile(Context ctx) {
        // The folder depends on the SDK level: a "maps" folder from API 30 up, the files directory
        // below that.
        String extDir;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            extDir = StoragePaths.ensureDirectory("maps");
        }
        else {
            extDir = StoragePaths.getFilesDir();
        }
        File file = new File(extDir, "usermap.txt");
        // When there is no file, a rebuild is needed only if user providers from an earlier read
        // must be dropped.
        if (!file.exists()) {
            if(userMapKind8 == null && userMapKindOther == null && userMapKind7 == null) {
                return false;
            }
            userMapKind8 = null;
            userMapKindOther = null;
            userMapKind7 = null;
            return true;
        }
        // An unchanged modification time skips parsing and keeps the current providers.
        if(file.lastModified() == usermapModified) return false;
        // contents of user map
        usermapModified = file.lastModified();
        // All three user providers are reset so they are rebuilt from scratch from this read.
        userMapKind8 = null;
        userMapKindOther = null;
        userMapKind7 = null;

        // Remote values from an earlier read are cleared before the new "$" lines register theirs.
        UrlTemplateLayer.clearRemoteValues();

        try(BufferedReader stream = new BufferedReader(new InputStreamReader(Files.newInputStream(file.toPath())))) {
            String line;

            int lineNo = 0;
            while ((line = stream.readLine()) != null) {
                // The line count includes comment lines, so error toasts match the file's own line
                // numbers starting at 1.
                ++lineNo;
                if (line.startsWith("#")) {
                    // this is remark
                    continue;
                }
                if (line.startsWith("$")) {
                    // this is remote name/value
                    String[] elem = line.split(";");
                    // A "$" line is used only when it splits into exactly three fields; any other
                    // is ignored without a message.
                    if (elem.length == 3) {
                        UrlTemplateLayer.registerRemoteValue(elem);
                    }
                    continue;
                }
                String[] elem = line.split(";");
                // A provider line needs exactly eight fields separated by ";". Other lines are
                // skipped without a message.
                if (elem.length != 8) continue;
                UrlTemplateLayer layer = new UrlTemplateLayer();
                // configure returns an error message or null. On an error a toast names the line,
                // and the line is skipped.
                String msg = layer.configure(elem);
                if (msg != null) {
                    showUsermapError(ctx, msg, lineNo);
                    continue;
                }

                // Each valid layer is added to the provider for its coordinate system, which is
                // created on first use.
                if (layer.coordSystem == 8) {
                    if (userMapKind8 == null) {
                        userMapKind8 = new WcongMapSource();
                    }
                    userMapKind8.addSource(layer);
                } else if(layer.coordSystem == 7) {
                    if (userMapKind7 == null) {
                        userMapKind7 = new CompositeTileSource();
                    }
                    userMapKind7.addSource(layer);
                }
                else {
                    if (userMapKindOther == null) {
                        userMapKindOther = new Wgs84MapSource();
                    }
                    userMapKindOther.addSource(layer);
                }
            }
        } catch(Exception e) {
            // A read failure is logged, and the method still reports a change, so the lists are
            // rebuilt from whatever was parsed.
            ErrorLogger.logException(e);
        }
        return true;
    }

    /**
     * Returns true only when the active network has a Wi-Fi transport. A missing service, network
     * or capabilities object gives false.
     */
    private boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        if(cm == null) return false;
        NetworkCapabilities caps;
        Network n = cm.getActiveNetwork();
        if(n == null) return false;
        caps = cm.getNetworkCapabilities(n);
        if(caps == null) return false;
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);


}

    private void applyMap(MapProjection map) {
        // The current zoom is shifted by the difference between the old and new providers' map
        // ids. For example, zoom 12 with an old id of 6 and a new id of 8 gives 14.
        int currentZoom = ZoomControlsOverlay.getCurrentZoom();
        int zoom;
        int oldMapId = MapProviderRegistry.provider.getMapId();
        zoom = currentZoom + (map.getMapId() - oldMapId);
        // The old id must be read before setProvider replaces the provider.
        MapProviderRegistry.setProvider(map);
        ZoomControlsOverlay.setCurrentZoom(zoom);
        MapViewPosition.recalculate();
        // FileMap reloads its configuration for the new provider, and then its open files are
        // closed.
        FileMap.refreshConfig();
        FileMap.closeAll();
        ScaleBar.forceUpdate = true;
        // The vector file reader stays open only when switching to the vector provider.
        if(map != vectorMap) {
            OfflineMapFiles.closeReader();
        }
        // The tile cache is cleared only for switches made from the offline tab.
        if(currentTab == R.id.offline_tab) {
            TileCache.clearCache();
        }
    }

    /**
     * Sets the global provider from a saved map id and layer. Ids 6, 11 and 4 select the DB,
     * vector and stored-tile providers; other ids in range select that builtinMaps slot. An
     * unknown id or an empty slot falls back to slot 0 with layer 0; for example, id 5 gives
     * builtinMaps[0] with layer 0.
     */
    static void selectMap(int mapid, int subMapId) {
        MapProjection m = null;
        int subMap = subMapId;
        if(mapid == 6) {
            m = dbMap;
        }
        else if(mapid == 11) {
            m = vectorMap;
        }
        else if(mapid == 4) {
            m = offlineMap;
        }
        else if(mapid >= 0 && mapid < builtinMaps.length) {
            m = builtinMaps[mapid];
        }

        if(m == null) {
            subMap = 0;
            m = builtinMaps[0];
        }

        MapProviderRegistry.setProvider(m);
        MapProviderRegistry.provider.setLayerIndex(subMap);
        int zoom = MapProviderRegistry.provider.getMaxLevel();
        // The zoom range is set to the provider's full range from its minimum to its maximum
        // level.
        ZoomControlsOverlay.setZoomRange(MapProviderRegistry.provider.getMinLevel(), zoom);

    }

    static void showUsermapError(Context ctx, String msg, int lineNo) {
        Toast.makeText(ctx, "usermap 라인 "+lineNo+": "+msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs the removal on a background thread while a progress dialog shows. Back on the UI
     * thread, it dismisses the dialog and rebuilds the list unless the activity is finishing.
     */
    void deleteSelectedMap() {
        final ProgressDialogHelper progress = new ProgressDialogHelper(this);
        progress.setMessage(mapName+"\n삭제 중");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception is swallowed so that the UI step below still runs.
                    removeSelectedMap();
                    if(!titleOnly) {
                        // After a full delete the map size is queried with true, and the returned
                        // value is not used here.
                        FileMap.getMapSize(selectedMap, true);
                    }
                } catch (Exception e) {
                    // ignore
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!isFinishing()) {
                            progress.dismiss();
                            refreshList();
                        }
                    }
                });
            }
        }).start();


    }


    /**
     * A negative index means a group row was pressed, so the whole entry named by the provider's
     * description is deleted. Otherwise the record's zone and provider are applied before that
     * single record is removed.
     */
    protected void removeSelectedMap() {
        if (selectedSubIndex < 0) {
            // delete map
            String mapTitle = selectedMap.getDescription();
            FileMap.deleteEntry(mapTitle, null);
        }
        else  {
            FileMap.MapInfo mi = FileMap.readMapInfo(selectedMap, selectedSubIndex);
            if(mi != null) {
                selectedMap.setLayerIndex(mi.zone);
                applyMap(selectedMap);
                FileMap.removeMap(selectedMap, selectedSubIndex, titleOnly);
            }
        }

    }



    @Override
    public void onBackPressed() {
        // Going back restores the provider and layer index that were active when this screen opened.
        // The loader mode is restored only if offline mode was enabled at that time.
        if(currentMap != null) {
            applyMap(currentMap);
            currentMap.setLayerIndex(savedSubMapIndex);
            if(restoreOnBack) {
                if(currentMap == dbMap) {
                    TileLoader.setMode(2);
                }
                else if (currentMap == vectorMap) {
                    TileLoader.setMode(3);
                }
                else {
                    TileLoader.setMode(1);
                }

            }
        }
        super.onBackPressed();
    }

    /**
     * Item ids are the ones added in onCreateContextMenu. Each opens a confirm, resume or rename
     * dialog whose listener acts on selectedMap and selectedSubIndex.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ExpandableListView.ExpandableListContextMenuInfo menuInfo;
        try {
            // A ClassCastException from an unexpected menu info is logged, and the item is
            // reported as not handled.
            menuInfo = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e("Nadeuli.MapSelect", "Bad menuInfo", e);
            return false;
        }


        if(menuInfo == null) return false;
        int g = ExpandableListView.getPackedPositionGroup(menuInfo.packedPosition);
        // Only the offline groups built by refreshList get menu actions.
        if(g >= groupCount) return false;

        int mid = item.getItemId();
        String msg;
        switch(mid) {
        // Ids 1 and 4 both clear titleOnly and ask for confirmation. Id 1 comes from a group row,
        // so selectedSubIndex is negative and the whole entry is deleted.
        case 1:
            // delete all
            titleOnly = false;
            msg = String.format(getResources().getString(R.string.delete_confirm), mapName);
            DialogHelper.newIconTitledBuilder(
                    this, android.R.drawable.ic_dialog_alert, R.string.delete_title).
                    setMessage(msg).
                    setNegativeButton(android.R.string.cancel, null).
                    setPositiveButton(android.R.string.ok, deleteConfirmListener).
                    create().show();
            return true;
        case 2:
            // checkMode only picks the dialog message; both messages lead to the same
            // Wi-Fi-checked download.
            if(checkMode) {
                msg = "다운로드된 지도를 검사합니다. 만약 없는 부분이 있으면 다운로드 받습니다.";
            }
            else {
                msg = getResources().getString(R.string.resume_download_message);
            }
            DialogHelper.newIconTitledBuilder(
                    this, android.R.drawable.ic_dialog_alert, R.string.resume_download_title).
                    setMessage(msg).
                    setNegativeButton(android.R.string.cancel, null).
                    setPositiveButton(android.R.string.ok, wifiDownloadListener).
                    create().show();
            return true;
        case 3:
            Dialog dialog;
            // The dialog view is inflated fresh, so nameEdit points at this dialog's field before
            // OK can be pressed.
            View content = LayoutInflater.from(MapSelect.this).inflate(R.layout.rename_dialog, null);
            nameEdit = content.findViewById(R.id.name_edit);
            dialog = DialogHelper.newIconTitledBuilder(
                    this, android.R.drawable.ic_dialog_alert, R.string.rename_title).
                    setMessage(R.string.rename_message).
                    setPositiveButton(android.R.string.ok, renameListener).
                    setNegativeButton(android.R.string.cancel, null).
                    setView(content).create();
            // The field starts with the current name taken from the pressed row.
            nameEdit.setText(mapName);
            dialog.show();
            return true;
        case 4:
            // delete selected map
            titleOnly = false;
            msg = String.format(getResources().getString(R.string.delete_confirm),  mapName);
            DialogHelper.newIconTitledBuilder(
                    this, android.R.drawable.ic_dialog_alert, R.string.delete_title).
                    setMessage(msg).
                    setNegativeButton(android.R.string.cancel, null).
                    setPositiveButton(android.R.string.ok, deleteConfirmListener).
                    create().show();
            return true;
        case 5:
            // delete title
            titleOnly = true;
            msg = "지도는 삭제되지 않고 제목만 삭제됩니다. 제목 표시가 지저분 하다고 느끼실 때 사용하시면 됩니다.";
            DialogHelper.newBuilder(this).
                    setMessage(msg).
                    setNegativeButton(android.R.string.cancel, null).
                    setPositiveButton(android.R.string.ok, deleteConfirmListener).
                    create().show();
            return false;

        // Id 6, the read-only item, has no action and goes to the superclass.
        case 6:
            // 읽기전용
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the tabs, picks the starting tab from the offline state, then builds and shows the
     * lists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The provider, offline state and layer index are captured before anything on this screen
        // changes them, so going back can restore them.
        currentMap = MapProviderRegistry.provider;
        restoreOnBack = TileLoader.isOfflineEnabled();
        savedSubMapIndex = currentMap.getLayerIndex();
        setContentView(R.layout.map_select);
        UiHelper.applySystemBarInsets(findViewById(R.id.root_layout));

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        listView = findViewById(R.id.map_list);
        listView.setItemsCanFocus(true);
        registerForContextMenu(listView);
        onlineTab = findViewById(R.id.online_tab);
        offlineTab = findViewById(R.id.offline_tab);
        downloadTab = findViewById(R.id.download_tab);
        onlineTab.setOnClickListener(tabClickListener);
        offlineTab.setOnClickListener(tabClickListener);
        downloadTab.setOnClickListener(tabClickListener);
        // When the storage state no longer matches downloadEnabled, the flag is flipped and
        // usermapLoaded cleared, so initMapLists rebuilds the download lists.
        if(downloadEnabled != FileMap.isOnExternalStorage()) {
            usermapLoaded = false;
            downloadEnabled = !downloadEnabled;
        }
        // initial tab
        if(TileLoader.isOfflineEnabled()) {
            currentTab = R.id.offline_tab;
            offlineTab.setSelected(true);
        }
        else {
            currentTab = R.id.online_tab;
            onlineTab.setSelected(true);
        }

        listView.setOnChildClickListener(childClickListener);
        // The lists must exist before refreshList reads them.
        initMapLists(this);
        refreshList();
        Window w = getWindow();
        // Keeps the screen on and lets the window show over the lock screen.
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    /**
     * Adds menu items only for rows of the offline tab. It records the target in mapName,
     * selectedMap and selectedSubIndex for the item handlers.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (currentTab != R.id.offline_tab) {
            // 온라인/다운로드 메뉴 추가하지 않음
            return;
        }

        if(menuInfo instanceof ExpandableListView.ExpandableListContextMenuInfo) {
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

            TextView txt = info.targetView.findViewById(android.R.id.text1);
            if(txt != null) {
                menu.setHeaderTitle(txt.getText());
            }

            long pos = info.packedPosition;
            int group = ExpandableListView.getPackedPositionGroup(pos);
            // The child index is -1 when a group row was pressed.
            int child = ExpandableListView.getPackedPositionChild(pos);
            if (currentTab != R.id.offline_tab || group < 0 || group >= groupCount) {
                // handle only offline maps
                return;
            }

            if (txt != null) {
                mapName = txt.getText().toString();
            }
            else {
                mapName = "";
            }
            selectedMap = groupMaps[group];
            selectedSubIndex = child;
            long mapSize;
            // Without download mode only a read-only item (id 6) is offered.
            if(!downloadEnabled) {
                menu.add(0, 6, 0, "읽기 전용");
            }
            else if(selectedMap == dbMap || selectedMap == vectorMap) {
                return;
            }
            else if (child < 0) {
                // list group item
                mapName = (String) ((Map) listView.getExpandableListAdapter().getGroup(group)).get("map");
                mapSize = FileMap.getMapSize(selectedMap, false);
                // The size is divided by 1,000,000 and shown with two decimals: 2,500,000 shows as
                // "2.50 MB".
                menu.add(0, 1, 0, String.format(Locale.KOREA, "전체 삭제 (%.2f MB)", mapSize / 1000000.0));

            } else {
                if (txt != null) {
                    mapName = txt.getText().toString();
                }
                FileMap.MapInfo mi = FileMap.readMapInfo(selectedMap, selectedSubIndex);
                if(mi == null) return;
                // A record with a non-zero timestamp is offered a check instead of a resume.
                if(mi.timestamp != 0) {
                    checkMode = true;
                    menu.add(0, 2, 0, "지도 검사하기");
                }
                else {
                    checkMode = false;
                    menu.add(0, 2, 0, "이어받기");
                }
                menu.add(0, 3, 0, "이름변경");
                menu.add(0, 4, 0, "삭제");
                // The title-only delete appears when this provider has more than one record, that
                // is, when this is not record 0 or when record 1 exists.
                if(selectedSubIndex >= 1 || FileMap.readMapInfo(selectedMap, 1) != null) {
                    // delete title only
                    menu.add(0, 5, 0, "제목만 삭제");
                }
            }
        }

    }

    /**
     * Sorts the rows in place by their submap string using the default-locale Collator. Lists with
     * zero or one row are left as they are.
     */
    void sortBySubmap(List l) {
        if(l.size() > 1) {
            l.sort(new java.util.Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    String s1 = (String)((Map)o1).get("submap");
                    String s2 = (String)((Map)o2).get("submap");
                    return Collator.getInstance().compare(s1, s2);
                }
            });

        }

    }
}
