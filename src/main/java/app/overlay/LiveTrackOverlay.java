package app.overlay;

import android.graphics.Canvas;
import android.graphics.Point;

import com.brilanix.maps.android.maps.MapView;

import java.util.ArrayList;

/**
 * The line of the track being recorded. Points go into lineData; when it grows too long the
 * owner starts a new chunk with applyLineData, and the older chunks stay drawn.
 */
public class LiveTrackOverlay extends Overlay {

	public PolylineData lineData;

	/**
	 * Grows by one with each applyLineData and is never trimmed; the last chunk wraps lineData.
	 */
	private final ArrayList<PolylineOverlay> chunks = new ArrayList<>();

	public LiveTrackOverlay() {
		touchable = false;
		enabled = true;
		PolylineData data = new PolylineData(256);
		data.clear();
		applyLineData(data);
	}

	/**
	 * Makes data the chunk that takes the following points. An empty chunk starts at the last
	 * point of the previous one, so the line stays joined.
	 */
	public void applyLineData(PolylineData data) {
		// The first chunk has nothing to join to, and a chunk that already has points keeps its
		// own start.
		if (!chunks.isEmpty() && data.points.isEmpty()) {
			PolylineData prev = chunks.get(chunks.size() - 1).polyline;
			if (!prev.points.isEmpty()) {
				PolylinePoint last = (PolylinePoint) prev.points.get(prev.points.size() - 1);
				// A new Point copied from the last one, so the two chunks do not share a point
				// object.
				data.points.add(new PolylinePoint(new Point(last.geoPoint), true));
			}
		}
		lineData = data;
		chunks.add(new PolylineOverlay(data));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView) {
		for (PolylineOverlay chunk : chunks) {
			// appended points have no screen position yet
			if (chunk.polyline.changed) {
				// Only changed chunks are recomputed; onSizeChanged(0, 0) is used here just to
				// redo screen positions.
				chunk.polyline.changed = false;
				chunk.onSizeChanged(0, 0);
			}
			chunk.draw(canvas, mapView);
		}
	}

	@Override
	public void onSizeChanged(int w, int h) {
		for (PolylineOverlay chunk : chunks) {
			chunk.onSizeChanged(w, h);
		}
	}
}
