/*
 * Lets the user type a place query and searches for it, keeping a history of recent queries that
 * is filtered as they type. A search runs on a background thread against up to three place
 * services and shows the hits as a list. The same list has two roles, chosen by historyMode. In
 * history mode a tap copies the entry back into the input. In result mode a tap returns
 * coordinates and title to the caller through setResult and finishes. placeResults is shared: the
 * worker thread clears and refills it, and the UI thread adapts it after the search. History is
 * read from a file in onCreate and written back in onDestroy and when the user clears it.
 */
package com.brilanix.android.nadeuli.memo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kakao.network.KakaoRequest;
import com.kakao.network.RequestConfiguration;
import com.brilanix.android.nadeuli.R;
import com.brilanix.android.nadeuli.util.ErrorLogger;
import com.brilanix.android.nadeuli.util.UiHelper;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import app.tiles.HttpClient;

import app.map2.GeoConverter;

import geo.map.E7Point;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({"DefaultLocale","SuspiciousIndentation"})
public class GeoNameList extends Activity {
    private ListView listView;
    private TextView emptyView;
    private EditText searchInput;
    private String query;
    // Recent queries, newest first, stored as Strings; addQueryToHistory keeps a 32-entry list at
    // 32, and the list is persisted through loadHistory and saveHistory.
    private ArrayList history;
    // Entries of history that contain the current input text; this is the backing list of the
    // adapter that filterHistory installs.
    private ArrayList filteredHistory;
    // True while the list shows filteredHistory and false while it shows placeResults; the click
    // listener reads it to decide what a tapped position means.
    private boolean historyMode;
    private ProgressBar progressBar;
    // Checkable menu entry; when it is checked, searchPlaces queries only GeoNames. It stays null
    // until onCreateOptionsMenu runs, and searchPlaces treats null as unchecked.
    MenuItem geoNamesMenuItem;

    InputMethodManager inputMethodManager;

    /** Service addresses of the Kakao Local, NGII and GeoNames place searches. */
    public static String kakaoBaseUrl = "https://dapi.kakao.com";
    public static String ngiiBaseUrl = "https://map.ngii.go.kr";
    public static String geoNamesBaseUrl = "http://api.geonames.org";

    // One search hit: decimal-degree coordinates plus the label shown in the list.
    static class PlaceItem {
        public double longitude, latitude;
        public String title;
    }

    // Hits from the latest search, in the order the service returned them; each search method
    // clears it once its download returns, then fills it.
    private final ArrayList placeResults = new ArrayList<>(16);
    // Main-thread handler, used to post the delayed keyboard request in onOptionsItemSelected.
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            // In result mode a tap returns the chosen place; positions past the end of the list
            // are ignored.
            if (!historyMode) {
                if (placeResults.size() <= position) return;
                Intent intent = new Intent();
                PlaceItem item = (PlaceItem) placeResults.get(position);
                // A coordinate of exactly 0.0 on either axis is treated as unset, and the tap is
                // ignored.
                if (item.longitude == 0.0 || item.latitude == 0.0) return;
                inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                // The caller receives id -1 together with longitude, latitude and title extras.
                intent.putExtra("loc_id", -1);
                intent.putExtra("loc_lon", item.longitude);
                intent.putExtra("loc_lat", item.latitude);
                intent.putExtra("loc_title", item.title);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                if (filteredHistory.size() <= position) return;
                // The TextWatcher fires on this setText and reruns filterHistory, narrowing the
                // list to entries that contain the tapped text.
                searchInput.setText((String)filteredHistory.get(position));
            }


        }
    };

    // Rebuilds filteredHistory from history by substring match on the input and installs a new
    // adapter over it. An empty input matches every entry, since contains("") is true. The empty
    // view stays hidden in this mode even when nothing matches.
    private void filterHistory() {
        historyMode = true;
        filteredHistory.clear();

        String filter = searchInput.getText().toString();
        for (String address : (ArrayList<String>) history) {
            if (!address.contains(filter)) continue;
            filteredHistory.add(address);
        }


        emptyView.setVisibility(View.GONE);

        // getView binds the address into text1 of either the recycled row or a newly inflated one.
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1, filteredHistory) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
                }

                String address = (String)filteredHistory.get(position);
                TextView text1 = convertView.findViewById(android.R.id.text1);
                if (text1 != null) text1.setText(address);

                return convertView;
            }
        };
        listView.setAdapter(adapter);

    }

    // Switches the list to result mode and shows the "Not Found" view when the search produced
    // nothing. Each PlaceItem is bound as its title over a latitude/longitude line. Must run on
    // the UI thread after the worker is done with placeResults.
    private void showPlaceResults() {
        historyMode = false;
        if (placeResults.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_2, android.R.id.text1, placeResults) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
                }

                PlaceItem item = (PlaceItem)placeResults.get(position);
                TextView text1 = convertView.findViewById(android.R.id.text1);
                if (text1 != null) text1.setText(item.title);
                TextView text2 = convertView.findViewById(android.R.id.text2);
                // Six decimals per value; for example, latitude 37.5665 is shown as 37.566500.
                if (text2 != null) text2.setText(String.format("위도: %.6f, 경도: %.6f", item.latitude, item.longitude));

                return convertView;
            }
        };
        listView.setAdapter(adapter);
    }

    // Takes the input as the query, moves it to the front of history and starts a search; an empty
    // input does nothing. Removing the query first keeps entries unique. With 32 entries and a new
    // query, the last entry is dropped (32 becomes 31) and the insert brings the size back to 32.
    private void addQueryToHistory() {
        query = searchInput.getText().toString();
        if (TextUtils.isEmpty(query)) return;

        history.remove(query);
        int size = history.size();
        if (size > 31) history.remove(size-1);


        history.add(0, query);
        // The worker reads the query field set above.
        searchAsync();
    }

    // Keyword search on the Kakao Local API, sending the headers that a KakaoRequest built from
    // this context supplies. Each document's x and y are read as longitude and latitude, and pairs
    // out of range are skipped. The title is place_name, or else address_name, then " : " and
    // road_address_name. Any failure, including a document missing x, y or road_address_name, is
    // logged and stops parsing, so the hits added before it are kept.
    private void searchKakao() {
        Map headers = (new KakaoHeaderRequest(this)).getHeaders();
        try {
            String json = HttpClient.downloadString(kakaoBaseUrl + "/v2/local/search/keyword.json?query=" + URLEncoder.encode(query, "UTF-8"), 5000, headers);
            // Cleared before parsing, so a null response leaves the list empty and searchPlaces
            // falls through to the next service.
            placeResults.clear();
            if (json == null) {
                return;
            }

            JSONObject jsonObject = new JSONObject(json);
            // A reply without a documents array yields no hits.
            if (!jsonObject.has("documents")) return;

            JSONArray documents = jsonObject.getJSONArray("documents");
            int size = documents.length();

            for (int i = 0; i < size; i++) {
                JSONObject doc = documents.getJSONObject(i);
                double longitude = doc.getDouble("x");
                double latitude = doc.getDouble("y");
                if (longitude < -180.0 || longitude > 180.0 || latitude < -90.0 || latitude > 90.0) continue;

                String roadAddressName = doc.getString("road_address_name");
                String addressName = "";
                if (doc.has("place_name")) {
                    addressName = doc.getString("place_name");
                } else if (doc.has("address_name")) {
                    addressName = doc.getString("address_name");
                }

                PlaceItem item = new PlaceItem();
                item.longitude = longitude;
                item.latitude = latitude;
                item.title = addressName + " : " + roadAddressName;
                placeResults.add(item);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

    }

    // POI search on the NGII open API. Each hit's x and y go through GeoConverter.tmToLatLng, and
    // a hit whose conversion returns null is dropped. The title is the road address, a space, then
    // the name. If the search, contents or poi path is missing, or any field is absent, an
    // exception is thrown and logged.
    private void searchNgii() {
        try {
            String json = HttpClient.downloadString(ngiiBaseUrl + "/openapi/search.json?target=poi&apikey=YOUR_NGII_API_KEY&refrnUrl=http://localhost:7070&keyword="
                    + URLEncoder.encode(query, "UTF-8"), 5000, null);
            placeResults.clear();
            if (json == null) return;
            JSONObject jsonObject = new JSONObject(json);
            JSONArray poi = jsonObject.getJSONObject("search").getJSONObject("contents").getJSONArray("poi");
            int size = poi.length();

            for (int i = 0; i < size; i++) {
                JSONObject doc = poi.getJSONObject(i);
                PlaceItem item = new PlaceItem();
                item.title = doc.getString("roadAdres")+" "+doc.getString("name");
                // A null point means the hit is skipped, even though its title was already built.
                E7Point point = GeoConverter.tmToLatLng(doc.getDouble("x"), doc.getDouble("y"));
                if (point != null) {
                    item.longitude = point.longitude;
                    item.latitude = point.latitude;
                    placeResults.add(item);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

    }

    // GeoNames full-text search, capped at 50 rows, with Korean names requested. The title joins
    // country, first-level admin division and name with spaces. Because "대한민국" is removed from the
    // country, a hit such as "대한민국 서울특별시 서울" becomes " 서울특별시 서울", with a leading space.
    private void searchGeoNames() {
        try {
            String url = geoNamesBaseUrl + "/searchJSON?maxRows=50&lang=ko&username=YOUR_GEONAMES_USERNAME&q="+ URLEncoder.encode(query, "UTF-8");
            String json = HttpClient.downloadString(url, 5000, null );
            placeResults.clear();
            if (json == null)  return;
            JSONObject jsonObject = new JSONObject(json);
            JSONArray documents = jsonObject.getJSONArray("geonames");
            int size = documents.length();
            for (int i=0; i< size; i++) {
                JSONObject doc = documents.getJSONObject(i);
                double longitude = doc.getDouble("lng"),
                            latitude = doc.getDouble("lat");
                if (longitude < -180.0 || longitude > 180.0 || latitude < -90.0 || latitude > 90.0) continue;

                String countryName = doc.getString("countryName").replace("대한민국",""),
                        adminName1 =  doc.getString("adminName1"),
                        cityName = doc.getString("name"),
                        addressName = countryName+" "+adminName1+" "+cityName;

                PlaceItem item = new PlaceItem();
                item.longitude = longitude;
                item.latitude = latitude;
                item.title = addressName;
                placeResults.add(item);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    // Shows the progress bar, detaches the adapter and runs searchPlaces on a new thread. When the
    // search finishes, the results are shown on the UI thread unless the activity is finishing.
    // Each call starts its own thread.
    void searchAsync() {

        progressBar.setVisibility(View.VISIBLE);
        // The worker refills placeResults, so the list lets go of it until showPlaceResults.
        listView.setAdapter(null);

        Thread thread = new Thread(new Runnable() {
            public void run() {
                searchPlaces();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            progressBar.setVisibility(View.GONE);
                            showPlaceResults();
                        }
                    }
                });
            }
        });
        thread.start();
    }

    // Runs off the UI thread. With the GeoNames item unchecked, it tries Kakao, falls back to NGII
    // when Kakao gave no hits, and then to GeoNames. With the item checked, only GeoNames runs.
    protected void searchPlaces() {
        if (isFinishing()) return;

        if (geoNamesMenuItem == null || !geoNamesMenuItem.isChecked()) {
            searchKakao();
            if (placeResults.isEmpty()) {
                searchNgii();
                if (placeResults.isEmpty()) searchGeoNames();
            }
        } else {
            searchGeoNames();
        }


    }


    // Creates fresh history lists and fills history with every line after the header. A missing
    // file or a bad header leaves history empty, while a read error keeps the entries read before
    // it. The finally block closes the reader on every path, including the early returns.
    void loadHistory() {
        String path = this.getFilesDir() + "history.txt";
        history = new ArrayList<>(32);
        filteredHistory = new ArrayList<>(32);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            // the first line is a header that must end with "history"
            String line = reader.readLine();
            if (line == null || !line.endsWith("history")) {
                return;
            }

            while(true) {
                line = reader.readLine();
                if (line == null) {
                    return;
                }
                history.add(line);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    ErrorLogger.logException(e);
                }
            }
        }


    }

    // Overwrites the file with the header "history" followed by one entry per line, each ending in
    // CRLF, in list order. This is the format loadHistory reads back, since readLine strips the
    // CRLF. Nothing is written if history was never loaded.
    void saveHistory() {
        if (history == null ) return;
        String path = this.getFilesDir() + "history.txt";
        try {
            FileOutputStream fos = new FileOutputStream(path, false);
            PrintWriter writer = new PrintWriter(fos, true);
            writer.format("history\r\n");
            for (Object hist : history) {
                writer.format("%s\r\n", (String)hist);
            }

            writer.close();
            fos.close();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }


    // Binds the views, wires the search key and the filter-as-you-type watcher, then loads history
    // and lists all of it. loadHistory must come before setText(""), because the watcher that
    // setText may trigger calls filterHistory, which iterates history.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.geo_name_list);
        UiHelper.applySystemBarInsets(findViewById(R.id.list_root));
        emptyView = findViewById(R.id.empty);
        emptyView.setText("Not Found");
        searchInput = findViewById(R.id.search_input);

        listView = findViewById(R.id.list_view);
        listView.setOnItemClickListener(itemClickListener);
        listView.setFocusable(false);
        progressBar = findViewById(R.id.prog_bar);
        query = null;

        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME search key hides the input and the keyboard, then records and runs the
                // query. Returning false leaves default editor-action handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchInput.setVisibility(View.GONE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    addQueryToHistory();

                }
                return false;
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including the setText from a history tap, refilters the list and
                // switches back to history mode.
                filterHistory();
            }
        });
        historyMode = true;
        loadHistory();
        searchInput.setText("");
        filterHistory();


    }



    // Keeps a reference to the GeoNames toggle so that searchPlaces can read its checked state.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.geo_name_menu, menu);
        geoNamesMenuItem = menu.findItem(R.id.menuSearchUsingGeoNames);
        return true;
    }

    // Only getHeaders is called on this request, to get the headers for searchKakao; the method
    // and URI overrides satisfy the abstract base.
    private static class KakaoHeaderRequest extends KakaoRequest {
        KakaoHeaderRequest(Context context) {
            super(RequestConfiguration.createRequestConfiguration(context));
        }
        @Override
        public String getMethod() { return "GET"; }
        @Override
        public Uri.Builder getUriBuilder() { return null; }
    }

    // Persists history each time the activity is destroyed.
    @Override
    protected void onDestroy() {
        saveHistory();
        super.onDestroy();
    }

    // The search item toggles the input field. When the field is visible, it is hidden and the
    // typed text is searched. When it is hidden, it is shown, focused and cleared, the full
    // history is listed, and the keyboard is forced open after a 500 ms delay posted on the main
    // handler.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuSearchGeoName) {
            if (searchInput.getVisibility() == View.VISIBLE) {
                searchInput.setVisibility(View.GONE);
                addQueryToHistory();
                inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            } else {
                searchInput.setVisibility(View.VISIBLE);
                searchInput.requestFocus();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        inputMethodManager.showSoftInput(searchInput, InputMethodManager.SHOW_FORCED);
                    }
                }, 500L);
                searchInput.setText("");
                filterHistory();
            }


        } else if (item.getItemId() == R.id.menuDeleteHistory) {
            // Clearing writes a header-only file at once and empties the list.
            history.clear();
            saveHistory();
            filterHistory();
        } else if (item.getItemId() == R.id.menuSearchUsingGeoNames) {
            // The checked state is toggled here by hand, because Android does not flip a checkable
            // item when it is selected.
            geoNamesMenuItem.setChecked(!geoNamesMenuItem.isChecked());
        }

        return true;
    }
}
