package com.brilanix.android.nadeuli.mapviewer;

import com.brilanix.android.nadeuli.R;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import app.storage.FileMap;
import com.brilanix.android.nadeuli.actions.MapSave;
import com.brilanix.android.nadeuli.util.UiHelper;
import geo.map.MapProjection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *	오프라인 지도를 선택하는 화면.
 *	이 화면에서는 지도별로 저장된 file들을 ExpandableListView로 표시한다.
 */
public class OfflineMap extends Activity {
	public OfflineMap() {
	}

	ExpandableListView listView;

	ExpandableListView.OnChildClickListener childClickListener =
		new ExpandableListView.OnChildClickListener()
	{
		@Override
		public boolean onChildClick(
				ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id)
		{
			// Only the first count entries of maps are filled, so any group outside that range is
			// rejected.
			if (0 > groupPosition || groupPosition >= count)
				return false;

			// 선택된 map 이 가지고 있는 제원을 읽어서......
			FileMap.MapInfo mi =
				FileMap.readMapInfo(maps[groupPosition], childPosition);
			// Returns false when the map info cannot be read, so the screen stays open with no
			// result.
			if ( mi == null )
				return false;
			// 저장한다.
			MapSave.maxMeters = mi.height/2;
			MapSave.minMeters = mi.width/2;
			MapSave.minLevel = mi.minLevel;
			MapSave.maxLevel = mi.maxLevel;
			// 선택된 중앙좌표를 이 activity의 intent 결과로 전송 한다.
			Intent result = new Intent();
			// These keys must match what the calling activity reads from the result.
			result.putExtra("loc_lat", mi.originLatitude);
			result.putExtra("loc_lon", mi.originLongitude);
			// The caller receives RESULT_OK only through this path; a back press gives
			// RESULT_CANCELED.
			setResult(Activity.RESULT_OK, result);
			finish();
			return true;
		}
	};

	private int count;
	private MapProjection[] maps;
	/**
	 *	지도 file들의 저장 폴더 리스트를 표시한다.
	 */
	private void populateList() {
		List<Map<String,String>> groups = new ArrayList<Map<String,String>>();	// 지도 종류
		List<List<Map<String,String>>> children
			= new ArrayList<List<Map<String,String>>>();	// 선택된 지도 들의 file들

		// Resets count because maps is refilled from index 0 on every call.
		count = 0;
		int i = 0;
		for ( MapProjection map : MapSelect.activeMaps ) {
			// mapTitles holds offlineMap's title at 0, so the title of activeMaps[k] is at k + 1.
			Map<String,String> info = (Map<String,String>) MapSelect.mapTitles.get(++i);
			// 선택된 지도의 파일 리스트를 얻어...
			List<Map<String,String>> list = FileMap.listMaps(map, info);
			// 저장된것이 있다면
			if ( !list.isEmpty() ) {
				// 지도 종류에 따라서 구분하여 표시하기 위해 저장해 두고
				maps[count] = map;
				// 지도 종류 목록과 자식 객체로서 그 지도 종류의 file들 리스트를 구축하고
				groups.add(info);
				children.add(list);
				count++;
			}
		}

		// adapter를 생성하여 list 에 연결한다.
		SimpleExpandableListAdapter adapter =
			new SimpleExpandableListAdapter(
				this, 
				groups,
				R.layout.row_small,
				new String[] { "map", "desc" },
				new int[] { android.R.id.text1, android.R.id.text2 },
				children,
				R.layout.row_small,
				new String[] { "submap", "desc" },
				new int[] { android.R.id.text1, android.R.id.text2 }
		);

		// Group rows show the "map"/"desc" keys and child rows "submap"/"desc", so FileMap entries
		// must supply these keys.
		listView.setAdapter(adapter);
	}
	/**
	 *	Activity가 시작될때 초기화
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_network);
		UiHelper.applySystemBarInsets(findViewById(R.id.main));
		findViewById(R.id.sub_progress_layout).setVisibility(View.GONE);	// 진행 상태 표시 끔.
		findViewById(R.id.go_park_button).setSelected(true);
		findViewById(R.id.info_btn).setVisibility(View.GONE);
		// 지도 file list 표시 list
		listView = findViewById(R.id.list);
		listView.setItemsCanFocus(true);
		listView.setOnChildClickListener(childClickListener);
		registerForContextMenu(listView);
		// offline map 이 선택되었는지 확인 한다.
		if ( MapSelect.activeMaps == null ) {
			// 선택되지 않았다면 더 이상의 할일 없음. 나가보자.
			finish();
			return;
		}
		// Sized to every active map, so count can never exceed its length.
		maps = new MapProjection[MapSelect.activeMaps.length];
		// 표시한다.
		populateList();
		// 잠금 화면 위에 표시하고 화면을 켜 둔다.
		getWindow().addFlags(
				  WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		);
	}

}
