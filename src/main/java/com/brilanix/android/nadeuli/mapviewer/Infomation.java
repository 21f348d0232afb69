/*
 * Shows an information screen with two tappable, underlined links and a version label. The first
 * link's address is the text already set on the subname view in the layout, so the text shown and
 * the page opened are the same string. The second link shows a fixed site root but opens a longer
 * fixed article address. A version number is appended after whatever text the ver view already
 * has.
 */
package com.brilanix.android.nadeuli.mapviewer;

import com.brilanix.android.nadeuli.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.brilanix.android.nadeuli.util.UiHelper;

@SuppressLint("SuspiciousIndentation")
public class Infomation extends Activity{
	String url;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
		UiHelper.applySystemBarInsets(findViewById(R.id.info_root));
		TextView subname = findViewById(R.id.subname);
		// Kept in a field so the click listener reads the same string; the layout text must parse
		// as a URI or no viewer can open it.
		url = subname.getText().toString();
		SpannableString content = new SpannableString(url);
		// The underline spans the whole string (0 to length) to mark it as a link; flags 0 use the
		// default span behaviour.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		subname.setText(content);
        subname.setOnClickListener(new View.OnClickListener() {
 
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        });
		TextView cafe = findViewById(R.id.cafe);
		// The displayed text is only the site root, while a tap opens the longer article address
		// in the listener below.
		content = new SpannableString("http://m.cafe.naver.com");
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		cafe.setText(content);
		cafe.setOnClickListener(new View.OnClickListener() {
			 
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.cafe.naver.com/ArticleRead.nhn?clubid=24612753&articleid=19124&page=1&boardtype=L"));
                startActivity(intent);
            }
        });
		TextView tv = findViewById(R.id.ver);
		// append keeps the layout's label text and adds the number after it.
		tv.append(" 2.10.1");
	}

}
