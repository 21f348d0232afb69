/*
 * Places map overlays by fixed child ids and keeps an auto-rotating map covering the screen. When
 * the first child is a MapView with auto-rotate on, onMeasure gives it a square whose side is the
 * container's diagonal, so no corner is left empty while it turns. onLayout then places each child
 * by id: centred, near the bottom, top-centred, or bottom-right. addView drops a child whose id is
 * already present, and removeView ignores null.
 */
package com.brilanix.android.nadeuli.mapviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.brilanix.maps.android.maps.MapView;

/**
 *	회전 대비 ViewGroup
 */
public class MapContainerView extends ViewGroup {
	
	public MapContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void addView(View child) {
		final int count = getChildCount();
		int childId = child.getId();
		// Children without ids all share View.NO_ID, so after the first one, any later child
		// without an id is dropped here too.
		for (int i = 0; i < count; i++) {
			View v = this.getChildAt(i);
			if (v.getId() == childId)
				return;
		}
		super.addView(child);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int pW = getWidth();
		int pH = getHeight();
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			final int w = child.getMeasuredWidth();
			final int h = child.getMeasuredHeight();
			int x, y;
			// child id에 따라 배치 위치를 정한다.
			switch (child.getId()) {
			// Centred, even when larger than the container: pW 1080, w 2202 gives x = -561, so the
			// overflow is split on both sides.
			case 100:
				x = (pW - w) / 2;
				y = (pH - h) / 2;
				break;
			case 101:
				x = (pW - w) / 2;
				// The bottom edge sits one tenth of the height above the bottom: pH 1920, h 100
				// gives y = 1920 - 100 - 192 = 1628.
				y = pH - h - pH / 10;
				break;
			case 102:
				x = (pW - w) / 2;
				y = 0;
				break;
			// Any other id goes to the bottom-right corner.
			default:
				x = pW - w;
				y = pH - h;
			}

			child.layout(x, y, x + w, y + h);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		final int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		
		// The first child, when it is a MapView, is measured here; the other children are
		// measured against the container below.
		final View child = getChildAt(0);
		if (child instanceof MapView) {
			int width = widthMeasureSpec;
			int height = heightMeasureSpec;
			// The side is the diagonal of w and h; (n + 1) / 2 * 2 rounds an odd length up to
			// even. For 1080 x 1920, sqrt(4852800) is about 2202.9, so the side is 2202.
			if (((MapView)child).isAutoRotate()) {
				// 회전해도 화면을 덮도록 대각선 길이의 정사각형 크기로 MapView를 만든다.
				width = height = MeasureSpec.makeMeasureSpec(((int) Math.sqrt(w * w + h * h) + 1) / 2 * 2, MeasureSpec.EXACTLY);
			}
			child.measure(width, height);
		}
		// Starts at 1 only when the MapView was already measured above, so it is not measured
		// twice; with no children the loop starts at 0 and does nothing.
		for (int i = child instanceof MapView ? 1 : 0; i < getChildCount(); i++)
			measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
		
		// Sets this container's own measured size from the specs; the children keep the sizes
		// measured above.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	public void removeView(View view) {
		if (view == null)
			return;
		super.removeView(view);
	}
}
