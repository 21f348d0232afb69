/*
 * Drives the GeoNameList screen under Robolectric against a local PlaceSearchServer. Setup points
 * the three static provider base URLs at that server and seeds it with one place per provider. It
 * then starts the screen, and teardown stops the server and restores the URLs. Each search goes
 * through the menu, the field and the keyboard search key, then polls until the progress bar is
 * gone. Provider fall-through and query counts are checked through server.requests, and what the
 * user sees is checked through rows built from the list adapter.
 */
package com.brilanix.android.nadeuli.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brilanix.android.nadeuli.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

import stubs.PlaceSearchServer;

/** GeoNameList: place search through the Kakao, NGII and GeoNames stand-in, its history and a pick. */
@RunWith(RobolectricTestRunner.class)
public class GeoNameListTest {
    /**
     * Captured when the instance is built, before places() overwrites the static fields, so stop()
     * can put the real URLs back. Without that, the local server's URL would stay in the statics
     * for later test classes in the same process.
     */
    final String[] realUrls = {GeoNameList.kakaoBaseUrl, GeoNameList.ngiiBaseUrl, GeoNameList.geoNamesBaseUrl};
    PlaceSearchServer server;
    ActivityController<GeoNameList> controller;
    GeoNameList screen;

    @Before
    public void places() throws Exception {
        server = new PlaceSearchServer();
        // All three providers share one server; it tells them apart by the prefix it records, such
        // as "kakao:남산" in server.requests.
        GeoNameList.kakaoBaseUrl = GeoNameList.ngiiBaseUrl = GeoNameList.geoNamesBaseUrl = server.url();
        server.addPlace(PlaceSearchServer.KAKAO, "남산서울타워", "서울 용산구 남산공원길 105", 126.988205, 37.551169);
        server.addPlace(PlaceSearchServer.NGII, "한라산", "제주 제주시 1100로", 126.533056, 33.361667);
        server.addPlace(PlaceSearchServer.GEONAMES, "Dokdo", "경상북도", 131.865556, 37.241111);
        new File(RuntimeEnvironment.getApplication().getFilesDir() + "history.txt").delete();
        // Started last because setup() runs onCreate and the later lifecycle steps, which must
        // already see the redirected URLs and the seeded server.
        start();
    }

    @After
    public void stop() {
        server.stop();
        GeoNameList.kakaoBaseUrl = realUrls[0];
        GeoNameList.ngiiBaseUrl = realUrls[1];
        GeoNameList.geoNamesBaseUrl = realUrls[2];
    }

    void start() {
        // setup() runs create through visible, so the options menu exists for clickMenuItem.
        controller = Robolectric.buildActivity(GeoNameList.class).setup();
        screen = controller.get();
    }

    /** Opens the search field from the menu, types the query and presses the keyboard's search key. */
    void search(String query) throws InterruptedException {
        shadowOf(screen).clickMenuItem(R.id.menuSearchGeoName);
        EditText input = screen.findViewById(R.id.search_input);
        input.setText(query);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search finishes off the main thread; waitFor idles the main looper between polls so
        // the posted result is handled, and fails after about 5 s if the bar never hides.
        LocListTest.waitFor(() -> screen.findViewById(R.id.prog_bar).getVisibility() == View.GONE);
    }

    String row(int i, int text) {
        ListView list = screen.findViewById(R.id.list_view);
        // Builds a fresh row view with no convertView and reads one TextView from it: text1 holds
        // the title line and text2 the coordinates.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(text)).getText().toString();
    }

    int rows() {
        ListView list = screen.findViewById(R.id.list_view);
        return list.getAdapter().getCount();
    }

    @Test
    public void searchPickAndHistory() throws Exception {
        search("남산");
        // The first provider answered, so no other provider was asked.
        assertEquals(List.of("kakao:남산"), server.requests);
        assertEquals(1, rows());
        // The first provider's row reads name, " : ", then address.
        assertEquals("남산서울타워 : 서울 용산구 남산공원길 105", row(0, android.R.id.text1));
        // Latitude comes before longitude, each with six decimals.
        assertEquals("위도: 37.551169, 경도: 126.988205", row(0, android.R.id.text2));
        ListView list = screen.findViewById(R.id.list_view);
        list.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // -1 marks a place that did not come from the stored place list.
        assertEquals(-1, result.getIntExtra("loc_id", 0));
        assertEquals(126.988205, result.getDoubleExtra("loc_lon", 0), 1e-9);
        assertEquals(37.551169, result.getDoubleExtra("loc_lat", 0), 1e-9);
        assertEquals("남산서울타워 : 서울 용산구 남산공원길 105", result.getStringExtra("loc_title"));
        // The whole lifecycle is finished before start() builds a second activity on the same
        // history.
        controller.pause().stop().destroy();

        // the next visit lists the query; a tap puts it back in the field
        start();
        // With no search yet, the list shows past queries; 남산 is the one just made.
        assertEquals("남산", row(0, android.R.id.text1));
        ((ListView) screen.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        assertEquals("남산", ((EditText) screen.findViewById(R.id.search_input)).getText().toString());
        shadowOf(screen).clickMenuItem(R.id.menuDeleteHistory);
        // Deleting the history empties the list at once.
        assertEquals(0, rows());
    }

    @Test
    public void fallsThroughKakaoNgiiGeoNamesOnEmptyAnswers() throws Exception {
        search("한라산");
        // The first provider has no 한라산, so the NGII URL is asked next and answers; this
        // provider's row puts the address before the name.
        assertEquals(List.of("kakao:한라산", "ngii:한라산"), server.requests);
        assertEquals("제주 제주시 1100로 한라산", row(0, android.R.id.text1));
        assertEquals("위도: 33.361667, 경도: 126.533056", row(0, android.R.id.text2));

        server.requests.clear();
        search("Dokdo");
        assertEquals(List.of("kakao:Dokdo", "ngii:Dokdo", "geonames:Dokdo"), server.requests);
        // The GeoNames row is address then name with a leading space, and the assertion pins that
        // text exactly.
        assertEquals(" 경상북도 Dokdo", row(0, android.R.id.text1));

        server.requests.clear();
        search("없는 곳");
        // Every provider is asked once and none answers, so the empty view shows.
        assertEquals(3, server.requests.size());
        assertEquals(0, rows());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty).getVisibility());

        // the GeoNames-only item asks GeoNames alone
        server.requests.clear();
        shadowOf(screen).clickMenuItem(R.id.menuSearchUsingGeoNames);
        search("남산");
        // 남산 is seeded only for the first provider, so asking GeoNames alone finds nothing.
        assertEquals(List.of("geonames:남산"), server.requests);
        assertEquals(0, rows());
    }

    @Test
    public void emptyQueryAsksNothing() throws Exception {
        // An empty query sends nothing, so the wait inside search() passes at once with the bar
        // already gone.
        search("");
        assertTrue(server.requests.isEmpty());
        assertEquals(0, rows());
        assertEquals(View.GONE, screen.findViewById(R.id.prog_bar).getVisibility());
    }
}
