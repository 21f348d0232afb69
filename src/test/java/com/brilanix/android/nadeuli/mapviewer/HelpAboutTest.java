/*
 * Robolectric tests that start the help list and the about screen, check what each shows, and
 * check which view intents the about screen's two links start.
 */
package com.brilanix.android.nadeuli.mapviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.brilanix.android.nadeuli.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The help list and the about screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpAboutTest {

    @Test
    public void helpListsEveryGroupAndItsItems() {
        // setup() runs the activity through create, start and resume, so the expandable list
        // already has its adapter when it is looked up.
        QuickMenuList help = Robolectric.buildActivity(QuickMenuList.class).setup().get();
        ExpandableListView list = help.findViewById(R.id.list);
        assertEquals(QuickMenuList.MENUS.length, list.getExpandableListAdapter().getGroupCount());
        // The last group's index is MENUS.length - 1; with five groups it would be 4. That group
        // must have exactly two children, and the first child's map must hold a "d" entry with the
        // given text.
        int vector = QuickMenuList.MENUS.length - 1;
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(vector));
        @SuppressWarnings("unchecked")
        java.util.Map<String, String> child = (java.util.Map<String, String>) list.getExpandableListAdapter().getChild(vector, 0);
        assertTrue(child.get("d").contains("파일 가져오기"));
    }

    @Test
    public void aboutShowsVersionAndOpensItsTwoLinks() {
        Infomation about = Robolectric.buildActivity(Infomation.class).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.ver)).getText().toString().endsWith(" 2.10.1"));
        TextView store = about.findViewById(R.id.subname);
        store.performClick();
        // getNextStartedActivity removes the intent it returns, so the intent read after the
        // second click belongs to that click and not to the first.
        Intent open = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The data string must equal the label's text, so the address shown is the address opened.
        assertEquals(store.getText().toString(), open.getDataString());
        about.findViewById(R.id.cafe).performClick();
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString().startsWith("http://m.cafe.naver.com/ArticleRead.nhn"));
    }
}
