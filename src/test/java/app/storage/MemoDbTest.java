/*
 * Tests the memo database's loads and deletion on a fresh file: each test closes the shared
 * database and deletes Memos.db first, and closes it again afterwards. Rows are added through add.
 * The expected orders show track -1 holding plain memos, other ids holding waypoints of that
 * track, and -2 loading every row. Each load takes a track id or an id list, an optional search
 * text and a sort clause made from a numeric code.
 */
package app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brilanix.android.nadeuli.util.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** MemoDb's queries: by track, by ids, search and sort; deleteMemos removes only checked rows. */
@RunWith(RobolectricTestRunner.class)
public class MemoDbTest {
    @Before
    public void freshDatabase() {
        MemoDb.closeDatabase();
        // The database is closed before its file is deleted.
        new File(StoragePaths.getDatabasesDir(), "Memos.db").delete();
    }

    @After
    public void close() {
        MemoDb.closeDatabase();
    }

    /**
     * Fills a memo with a fixed position of 37.5, 127.0 and returns the id from insertMemo, which
     * later tests pass to loadMemosByIds.
     */
    public static int add(int track, String name, String text, long time) {
        MemoDb.MemoItem m = new MemoDb.MemoItem();
        m.trackId = track;
        m.title = name;
        m.content = text;
        m.time = time;
        m.lat = 37.5;
        m.lon = 127.0;
        return MemoDb.insertMemo(m);
    }

    /**
     * Keeps only the titles, so orders can be compared with assertArrayEquals.
     */
    static String[] titles(MemoDb.MemoItem[] items) {
        String[] t = new String[items.length];
        for (int i = 0; i < t.length; i++) t[i] = items[i].title;
        return t;
    }

    @Test
    public void queriesByTrackIdsSearchAndSort() {
        int b = add(-1, "b memo", "산 정상", 3000);
        add(-1, "a memo", "", 1000);
        add(7, "wpt 2", "", 2000);
        int w1 = add(7, "wpt 1", "정상 부근", 4000);
        add(8, "other", "", 5000);

        // Code 0 puts "b memo" (time 3000) before "a memo" (time 1000).
        assertArrayEquals(new String[] {"b memo", "a memo"}, titles(MemoDb.loadMemosByTrack(-1, null, MemoDb.sortClause(0))));
        assertArrayEquals(new String[] {"a memo", "b memo"}, titles(MemoDb.loadMemosByTrack(-1, "", MemoDb.sortClause(8))));
        assertArrayEquals(new String[] {"b memo", "a memo"}, titles(MemoDb.loadMemosByTrack(-1, null, MemoDb.sortClause(12))));
        // Code 1 puts "wpt 2" (time 2000) before "wpt 1" (time 4000).
        assertArrayEquals(new String[] {"wpt 2", "wpt 1"}, titles(MemoDb.loadMemosByTrack(7, null, MemoDb.sortClause(1))));
        // memos first, then the waypoints grouped by track, newest first within each
        assertArrayEquals(new String[] {"b memo", "a memo", "wpt 1", "wpt 2", "other"},
                titles(MemoDb.loadMemosByTrack(-2, null, MemoDb.sortClause(2))));
        assertArrayEquals(new String[] {"other", "wpt 1", "wpt 2", "b memo", "a memo"},
                titles(MemoDb.loadMemosByTrack(-2, null, MemoDb.sortClause(3))));
        // the search looks at the name and the text
        assertArrayEquals(new String[] {"b memo", "wpt 1"}, titles(MemoDb.loadMemosByTrack(-2, "정상", MemoDb.sortClause(1))));
        // A null sort clause is accepted.
        assertArrayEquals(new String[] {"b memo"}, titles(MemoDb.loadMemosByTrack(-1, "정상", null)));
        // The id list works both with ", " and with "," between ids.
        assertArrayEquals(new String[] {"b memo", "wpt 1"}, titles(MemoDb.loadMemosByIds(b + ", " + w1, null, MemoDb.sortClause(8))));
        // The search also filters an id list: only "wpt 1" has "wpt" in its name.
        assertArrayEquals(new String[] {"wpt 1"}, titles(MemoDb.loadMemosByIds(b + "," + w1, "wpt", null)));
        // A track with no rows gives null, not an empty array.
        assertNull(MemoDb.loadMemosByTrack(9, null, null));
    }

    @Test
    public void deleteMemosRemovesOnlyCheckedRows() {
        add(-1, "keep", "", 1);
        add(-1, "drop", "", 2);
        add(7, "drop too", "", 3);
        add(7, "keep too", "", 4);
        // With times 1 to 4 and code 1 the order is keep, drop, drop too, keep too.
        MemoDb.MemoItem[] all = MemoDb.loadMemosByTrack(-2, null, MemoDb.sortClause(1));
        // Positions 1 and 2 are the two "drop" rows.
        all[1].checked = true;
        all[2].checked = true;
        MemoDb.deleteMemos(all);
        assertArrayEquals(new String[] {"keep", "keep too"}, titles(MemoDb.loadMemosByTrack(-2, null, MemoDb.sortClause(1))));
        // One waypoint is left on track 7.
        assertEquals(1, MemoDb.countWaypoints(7));
    }
}
