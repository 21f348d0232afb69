/*
 * Shows a fixed help guide as an expandable list: one row per feature area, expanding into entries
 * that pair a control with how it is used. The help text lives in a static table of groups and
 * entries. When the screen is created, populateMenu turns that table into the list-of-maps form
 * that SimpleExpandableListAdapter reads and sets it on the list. Group rows show their title
 * under key "m"; entry rows show "m" as the title and "d" as the description, in text1 and text2
 * of each row.
 */
package com.brilanix.android.nadeuli.mapviewer;

import com.brilanix.android.nadeuli.R;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.brilanix.android.nadeuli.util.UiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *	메뉴에 대한 리스트를 표시하는 Activity
 */
public class QuickMenuList extends Activity {
	ExpandableListView listView;

	/**
	 * One help line: a short title and a description that may hold several lines split by
	 * newlines.
	 */
	static class MenuEntry {
		MenuEntry(String t, String d) {
			title = t;
			description = d;
		}
		String title;
		String description;
	}
	/**
	 * A heading and its entries, in display order; each heading becomes one expandable row.
	 */
	static class MenuGroup {
		MenuGroup(String t, MenuEntry[] i) {
			title = t;
			items = i;
		}
		String title;
		MenuEntry[] items;
	}

	/**
	 * The help content, in display order: the array order sets the group order, and each items
	 * array sets the child order under that group.
	 */
	static final MenuGroup[] MENUS = {
		new MenuGroup("메인 화면", new MenuEntry[] {
			new MenuEntry("볼륨키", "UP : 줌 인\nDown : 줌 아웃\nUP 길게 누름 : 화면 확대, 원복\nDown 길게 누름 : 내위치 icon변경\n"),
			new MenuEntry("내위치icon", "내위치 off, 내위치 on, 지도 회전을 반복\n길게 누르면 화면의 중앙 지점을 SMS로 보낼 수 있음\n상대방 폰에 산길샘이 있으면 화면에 위치 표시\n"),
			new MenuEntry("메모icon", "최근 GPS정보가 있으면 GPS로, 없으면 지도 중앙위치에 메모를 남길 수 있음\n길게 누르면 메모 리스트가 나타남\n")
		}),
		new MenuGroup("다운로드 화면", new MenuEntry[] {
			new MenuEntry("다운로드 영역 선택", "정사각형 : 다운로드 영역의 가로 세로를 같이 변경\n가로조절 : 다운로드 영역의 가로 영역 변경\n세로조절 : 다운로드 영역의 세로 영역 변경\n"),
			new MenuEntry("줌 선택", "줌 최소 : 다운로드 받을 지도의 최소 줌 레벨을 선택\n줌 최대 : 다운로드 받을 지도의 최대 줌 레벨을 선택\n"),
			new MenuEntry("seek바", "정사각형, 가로조절, 세로조정, 줌최소, 줌최대 중 선택된 대상의 값을 변경"),
			new MenuEntry("볼륨키", "seek바 미세 조정으로 사용")
		}),
		new MenuGroup("트랙 리스트", new MenuEntry[] {
			new MenuEntry("트랙 선택", "트랙을 메인 화면에 표시해 줌."),
			new MenuEntry("트랙 메뉴 누르기",
				"통계 : 트랙관련 통계를 보여줌.\n"
				+ "내보내기 : 트랙을 GPX,KML file로 저장함.\n"
				+ "이름 변경 : 트랙 이름을 변경함.\n"
				+ "트랙 이동 : 트랙 그룹을 변경함.\n"
				+ "삭제 : 트랙을 삭제함."
			)
		}),
		new MenuGroup("위치 공유", new MenuEntry[] {
			new MenuEntry("공유 설정",
				"공유를 시작하게 되면 같은 '그룹'과 같은 '비밀번호'를 가지는 폰 끼리 위치 공유가 됨.\n"
				+ "위치 전송은 화면을 켜는 순간 내 위치를 서버로 전송함.\n"
				+ "내위치 파악은 wifi를 이용하며, GPS가 on되어 있는 경우 GPS위치도 사용"
			),
			new MenuEntry("Query", "'Query'기능을 이용하면 공유 그룹내의 다른 폰의 위치를 강제로 보고하도록 함.\n"
				+ "'Query'를 수신한 단말은 wifi와 GPS를 이용하여 위치를 파악하며, 1분 이내에 파악이 되지 않으면 마지막으로 아는 위치로 보고함."
			),
			new MenuEntry("화면 표시", "화면에 회색으로 표시된 ICON은 그 위치가 10분 이상 경과 되었다는 의미임\n"
				+ "ICON을 길게 누르면 그 ICON이 화면 중앙으로 이동하면서 줌레벨을 높여 줌"
			)
		}),
		new MenuGroup("카메라", new MenuEntry[] {
			new MenuEntry("카메라 기능", "카메라기능은 폰에 있는 카메라 앱을 호출 합니다.\n"
				+ "만약 카메라가 안될 경우 다른 카메라 앱을 설치하여 시험해 보시기 바랍니다."
			)
		}),
		new MenuGroup("위치", new MenuEntry[] {
			new MenuEntry("위치 입력", "GPS좌표를 입력하여 위치를 메인 화면에 표시함.\n"
				+ "화면에 표시된 ICON을 삭제 하고자 할 경우 ICON을 길게 누르면 됨."
			),
			new MenuEntry("위치 리스트", "위치 입력이나 가져오기한 위치를 표시\n"
				+ "검색을 통해 원하는 위치를 찾고 메뉴->삭제를 통해 현재 검색된 결과를 지울수 있음\n"
				+ "메뉴->내보내기를 통해 검색된 결과를 file로 저장 가능"
			)
		}),
		new MenuGroup("벡터지도", new MenuEntry[] {
			new MenuEntry("지도 다운로드", "mapsforge지도 다운로드 site에서 원하는 지도를 다운로드한 후  '메뉴->기타 메뉴->파일 가져오기'를 한다"),
			new MenuEntry("테마", "테마 파일을 '메뉴->기타 메뉴->파일 가져오기'를 한다\n"
				+ "메뉴->설정->벡터지도 설정->테마\n"
				+ "에서 테마를 변경할 수 있음\n"
				+ "(자세한 내용은 산길샘 네이버 카페 참조)"
			)
		})
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		UiHelper.applySystemBarInsets(findViewById(R.id.main));
		// The list must be found before populateMenu runs, because populateMenu sets its adapter.
		listView = findViewById(R.id.list);
		populateMenu();
	}

	/**
	 *	메뉴 설명 list를 채움
	 */
	private void populateMenu() {
		// Make list
		List<Map<String,String>> data = new ArrayList<Map<String,String>>(MENUS.length);
		// Keeps one child list per group, at the same index as that group in data, as the adapter
		// expects.
		List<List<Map<String,String>>> dataChild
			= new ArrayList<List<Map<String,String>>>(MENUS.length);
		for ( MenuGroup group : MENUS ) {
			Map<String,String> item;
			item = new HashMap<String,String>();
			// The key "m" must match the from-key passed to the adapter for group rows.
			item.put("m", group.title);
			data.add(item);
			List<Map<String,String>> groupChildren = new ArrayList<Map<String,String>>(group.items.length);
			for ( MenuEntry entry : group.items ) {
				Map<String,String> child = new HashMap<String,String>();
				child.put("m", entry.title);
				// "d" fills text2 of the child row, so a multi-line description shows under its
				// title.
				child.put("d", entry.description);
				groupChildren.add(child);
			}
			dataChild.add(groupChildren);
		}
		// Adapter
		SimpleExpandableListAdapter adapter =
			new SimpleExpandableListAdapter(
				this,
				data,	// Group list
				android.R.layout.simple_expandable_list_item_1,
				new String[] { "m" },
				new int[] { android.R.id.text1 },
				dataChild,
				R.layout.row_small,
				new String[] {"m", "d" },
				new int[] { android.R.id.text1, android.R.id.text2 }
		);

		// The adapter reads from the built lists, so the items are shown only after this call.
		listView.setAdapter(adapter);
	}
}
