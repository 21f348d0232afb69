/*
 * Computes summary statistics for a recorded track and lets the caller browse and edit its points.
 * loadTrack reads the track as a ByteBuffer of 32-byte records: unsigned seconds at 0, longitude
 * and latitude as E7 ints at 4 and 8, speed at 12, a float at 16, altitude at 20, cumulative
 * distance at 24 and a flag word at 28. From these it fills the public summary fields and a
 * per-point elapsed-time table, then sets the buffer position to the end of the data. seekTo,
 * findNearest, next and previous move a shared byte cursor within that range, markCurrent pins one
 * end of a cut, removeMarkedRange compacts the buffer over the cut, and save writes the buffer
 * back.
 */
package app.track;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;

import androidx.preference.PreferenceManager;

import app.map2.BaseMapSource;
import app.storage.TrackFileStore;

import com.brilanix.android.nadeuli.actions.Statistics;
import com.brilanix.android.nadeuli.util.UiHelper;

import geo.map.E7Point;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

@SuppressWarnings("unused")
public class TrackStats {

    public interface StatsListener {
        void onStatsLoaded(TrackStats s);
    }

    /**
     * True only when the activity is a Statistics screen, and only then is totalDistance
     * accumulated.
     */
    private final boolean statsEnabled;
    private final StatsListener listener;
    /**
     * Pause threshold in seconds: a stay near one spot counts as a pause only if it lasts longer
     * than this.
     */
    private final int restThreshold;
    /**
     * After loading or a cut, position() marks the logical end of the records, and every browsing
     * method scans only up to it.
     */
    public ByteBuffer buffer;
    /**
     * Byte offset of the current record, always a multiple of 32, or -1 after a cut until the next
     * seek.
     */
    private int currentIndex;
    private int markIndex;
    public int pointCapacity;
    public float maxSpeed;
    public float avgSpeed;
    public float maxAltitude;
    public float minAltitude;
    public float ascent;    //오름
    public float descent;   //내림
    public float distance;   //마지막 지점까지의 누적 거리
    public float totalDistance;
    public int totalTime;
    public int movingTime;
    public int pauseTime;

    public int segmentCount;
    public int recordCount;
    public long startTime = 0;
    public long endTime = 0;
    /**
     * One entry per record: seconds since the first record, with detected pauses taken out.
     */
    private int[] cumulativeTimes;    //누적 이동시간

    public TrackStats(Activity activity, StatsListener listener) {
        statsEnabled = (activity instanceof Statistics);
        this.listener = listener;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        int restTime = UiHelper.getIntPreference(preferences, "stat_rest_time", 5);
        // With the default of 5 minutes this gives 300 seconds.
        restThreshold = restTime * 60;
        currentIndex = 0;
        markIndex = -1;
    }

    /**
     * Splits seconds into hours, minutes and seconds, so 3725 gives "1시간 02분 05초".
     */
    public static String formatDuration(int duration) {
        int hour = duration / 3600;
        int min = (duration % 3600) / 60;
        int sec = duration % 60;
        return String.format(Locale.KOREA, "%d시간 %02d분 %02d초", hour, min, sec);
    }

    /**
     * Builds a Location from the record at the given byte offset and makes it current. The
     * accuracy field carries the record's cumulative distance.
     */
    private Location readLocation(int index) {
        Location loc = new Location("Stats");
        currentIndex = index;
        loc.setAltitude(buffer.getFloat(index + 20));
        loc.setLatitude(buffer.getInt(index + 8) / 1e7);
        loc.setLongitude(buffer.getInt(index + 4) / 1e7);
        // The mask reads the time as unsigned seconds before it is converted to milliseconds.
        loc.setTime((buffer.getInt(index) & 0xFFFFFFFFL) * 1000);
        loc.setAccuracy(buffer.getFloat(index + 24));
        return loc;
    }

    private void loadTrack(int trackId) {
        ascent = 0;
        descent = 0;
        distance = 0;
        totalDistance = 0;

        buffer = TrackFileStore.readTrack(trackId);
        if (buffer == null)return;
        // Any trailing bytes that do not fill a whole 32-byte record are ignored.
        pointCapacity = buffer.capacity() / 32;
        if (pointCapacity < 1) {
            buffer = null;
            return;
        }

        cumulativeTimes = new int[pointCapacity];

        // The first record seeds max speed, the altitude range and the previous cumulative
        // distance, so the loop starts at the second record.
        float max_speed = buffer.getFloat(12);
        float alti = buffer.getFloat(20);
        float alti2;
        minAltitude = alti;    //최저 고도
        maxAltitude = alti;    //최대 고도

        float totdist = buffer.getFloat(24);
        float prev_dist = totdist;
        float odist = buffer.getFloat(16);
        int len = pointCapacity * 32;

        //첫 위치 정보는 시작점이므로 무시
        segmentCount = 1;
        recordCount = 1;
        long prev_time;
        // cur_time is the start of the current segment, first is the earliest segment start, and
        // prev_time is the latest segment end.
        long cur_time = buffer.getInt(0) & 0xFFFFFFFFL;
        prev_time = cur_time;
        long first = cur_time;
        long last_time = cur_time;
        long next_time;

        int moving_time = 0;
        int pause_time = 0;
        long remain_time = 0;
        int eq_time = 0;
        int eq_fix_idx = 0;
        cumulativeTimes[0] = 0;
        Point check_point = null;
        // buf_rate is a squared pixel radius derived from the first point's latitude, so it can be
        // compared with squared pixel differences without taking a root.
        double scrPixel = BaseMapSource.metersPerPixel(buffer.getInt(8)/1E7, 22);
        double buf_rate = 30 / scrPixel;
        buf_rate *= buf_rate;

        int flags;
        long h_time;
        int dist_remain = 0;
        int ec = 0;
        for (int pos = 32; pos < len; pos += 32) {
            alti2 = buffer.getFloat(pos + 20);
            if (alti2 > maxAltitude) maxAltitude = alti2;
            if (alti2 < minAltitude) minAltitude = alti2;
            // An unchanged altitude adds zero to descent.
            if (alti2 > alti) {
                ascent += (alti2 - alti);
            } else descent += (alti - alti2);
            if (statsEnabled) {
                float x = alti2 - alti;
                totdist = buffer.getFloat(pos + 24);
                float y = totdist - prev_dist;
                // Each step adds the hypotenuse of the altitude change and the cumulative-distance
                // change.
                totalDistance += (float) Math.sqrt(x * x + y * y);
                prev_dist = totdist;
            }
            float speed = buffer.getFloat(pos + 12);
            if (speed > max_speed) max_speed = speed;
            float dist = buffer.getFloat(pos + 16);
            if (dist > odist) odist = dist;

            flags = buffer.getInt(pos + 28);
            if (flags == 0) {
                //일반 갱신 정보 - 시간 처리 안함.
            } else if ((flags & 1) != 0) {
                //세그먼트 끝
                next_time = buffer.getInt(pos-32) & 0xFFFFFFFFL;
                // A segment end closes the previous segment: its span runs from cur_time to the
                // preceding record's time, and zero times are skipped.
                if (next_time != 0 && cur_time != 0 && next_time > cur_time) {
                    moving_time += (int) (next_time - cur_time);
                }
                cur_time = buffer.getInt(pos) & 0xFFFFFFFFL;
                last_time = cur_time;
                if(cur_time != 0 && cur_time < first) first = cur_time;
                if(next_time != 0 && next_time > prev_time) prev_time = next_time;
                segmentCount++;
                recordCount++;
            } else if ((flags & 2) != 0) {
                //중간 기록만 저장
                recordCount++;
            }
            long now_time = buffer.getInt(pos) & 0xFFFFFFFFL;
            // h_time is the gap since the previous record in seconds, and eq_time accumulates
            // these gaps into the elapsed-time table.
            h_time = now_time - last_time;
            eq_time += (int) h_time;
            cumulativeTimes[pos / 32] = eq_time;
            // A gap under 60 seconds looks like movement. While a rest candidate is open, five
            // such short gaps in a row close it. Until then, their time is held in dist_remain.
            if (h_time < 60) {
                if (remain_time > 0) {
                    ec++;
                    if (ec >= 5) {
                        // For example, four 120-second gaps near one spot make remain_time 480,
                        // which exceeds 300 and counts as a pause.
                        if (remain_time > restThreshold) {
                            pause_time += (int) remain_time;
                            eq_time -= (int) remain_time;
                            //맨 앞걸 연속해서 넣어주고 그 뒤에 pos앞 시작은 remain을 뺀 값으로
                            int st_time = cumulativeTimes[eq_fix_idx];
                            // The entries after eq_fix_idx, up to the point before the short-gap
                            // run, are frozen at the rest's starting value. The run's entries are
                            // then lowered by the rest length.
                            int fix_cnt = pos/32 - ec;
                            for(eq_fix_idx++; eq_fix_idx <= fix_cnt; eq_fix_idx++){
                                cumulativeTimes[eq_fix_idx] = st_time;
                            }
                            for(; eq_fix_idx <= fix_cnt + ec; eq_fix_idx++){
                                cumulativeTimes[eq_fix_idx] -= (int) remain_time;
                            }
                        }
                        remain_time = 0;
                        dist_remain = 0;
                        ec = 0;
                    } else {
                        dist_remain += (int) h_time;
                    }
                }
            } else if (remain_time == 0) {
                //거리측정 기준 점을 잡는다.
                double lat = buffer.getInt(pos - 24) / 1e7;
                // A gap of 60 seconds or more with no open candidate starts a rest. The anchor is
                // the previous record's position (offsets pos-28 and pos-24 are its longitude and
                // latitude), and that record's index is remembered.
                check_point = BaseMapSource.lngLatToPixel(buffer.getInt(pos - 28) / 1e7, lat);
                eq_fix_idx = pos/32 - 1;
                remain_time = h_time;
            } else {
                // A further long gap while a candidate is open either extends the rest or ends it,
                // depending on how far the point lies from the anchor.
                int lat = buffer.getInt(pos + 8);
                //기준점에서 일정 거리 이내이면 휴식 시간을 계속 누적한다.
                Point h_point = BaseMapSource.lngLatToPixel(
                        buffer.getInt(pos + 4) / 1e7, lat / 1e7);
                double px = check_point.x - h_point.x;
                double py = check_point.y - h_point.y;
                // Leaving the radius ends the candidate, and it counts only if it lasted longer
                // than restThreshold.
                if ((px*px+py*py) > buf_rate) {
                    if (remain_time > restThreshold) {
                        pause_time += (int) remain_time;
                        eq_time -= (int) remain_time;
                        //맨 앞걸 연속해서 넣어주고 그 뒤에 pos앞 시작은 remain을 뺀 값으로
                        int st_time = cumulativeTimes[eq_fix_idx];
                        int fix_cnt = pos/32 - ec - 1;
                        for(eq_fix_idx++; eq_fix_idx <= fix_cnt; eq_fix_idx++){
                            cumulativeTimes[eq_fix_idx] = st_time;
                        }
                        for(; eq_fix_idx <= fix_cnt + ec + 1; eq_fix_idx++){
                            cumulativeTimes[eq_fix_idx] -= (int) remain_time;
                        }
                    }
                    remain_time = 0;
                    dist_remain = 0;
                    ec = 0;
                } else {
                    // Still inside the radius, so the rest grows by this gap plus any short-gap
                    // time held since the last long gap.
                    remain_time += h_time;
                    if (ec > 0) {
                        remain_time += dist_remain;
                    }
                    ec = 0;
                    dist_remain = 0;
                }
            }
            // A segment end always closes an open rest candidate, so a rest never spans two
            // segments.
            if ((flags & 1) != 0) {
                //세그먼트 끝
                if (remain_time > restThreshold) {
                    pause_time += (int) remain_time;
                    eq_time -= (int) remain_time;
                    //맨 앞걸 연속해서 넣어주고 그 뒤에 pos앞 시작은 remain을 뺀 값으로
                    int fix_cnt = pos/32 - ec - 1;
                    int st_time = cumulativeTimes[eq_fix_idx];
                    for(eq_fix_idx++; eq_fix_idx <= fix_cnt; eq_fix_idx++){
                        cumulativeTimes[eq_fix_idx] = st_time;
                    }
                    for(; eq_fix_idx <= fix_cnt + ec + 1; eq_fix_idx++){
                        cumulativeTimes[eq_fix_idx] -= (int) remain_time;
                    }
                }
                remain_time = 0;
                dist_remain = 0;
                ec = 0;

            }

            alti = alti2;
            last_time = now_time;
        }
        // The last record closes the final segment and can extend the end time. The value is
        // tested before masking, and any nonzero int stays nonzero when masked.
        next_time = buffer.getInt(len-32);
        if(next_time != 0 ){
            next_time &= 0xFFFFFFFFL;
            if( next_time > prev_time) prev_time = next_time;
            if( cur_time != 0 && next_time > cur_time) {
                moving_time += (int) (next_time - cur_time);
            }
        }

        // totalTime is the sum of segment spans, and pauses are subtracted only for movingTime.
        totalTime = moving_time;
        distance = buffer.getFloat(len-8);
        startTime = first * 1000;
        endTime = prev_time * 1000;

        pauseTime = pause_time;
        if(pause_time < 0){
            pauseTime = 0;
            movingTime = 0;
        } else {
            movingTime = moving_time - pause_time;
        }

        if(movingTime < 0) movingTime = 0;
        // Speeds are scaled by 3.6, the m/s-to-km/h factor. Average speed uses the last cumulative
        // distance over moving time, and stays 0 when there is no moving time.
        maxSpeed = max_speed * 3.6f;
        avgSpeed = 0;
        if(movingTime > 0)
            avgSpeed = (distance / movingTime) * 3.6f;
        // This position becomes the logical end for all later browsing and editing.
        buffer.position(len);
    }

    public void loadInBackground(final Activity activity, final int trackId) {
        // Loading runs off the UI thread. The listener is then called on the UI thread, where it
        // can read the filled public fields.
        @SuppressWarnings("Convert2Lambda") Thread job = new Thread(new Runnable() {
            @Override
            public void run() {
                loadTrack(trackId);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onStatsLoaded(TrackStats.this);
                    }
                });
            }
        });
        job.start();
    }

    /**
     * Finds the record whose cumulative distance is nearest the given value. It scans forward to
     * the first record at or above the value, then compares that record with the one before it.
     */
    public Location seekTo(float ratio) {
        if (buffer == null)
            return null;
        int pos = 0;
        float val = 0;
        int len = buffer.position();
        while (pos < len) {
            val = buffer.getFloat(pos + 24);
            if (val >= ratio) break;
            pos += 32;
        }
        // If nothing reaches the value, pos equals len and br is negative, so the last record is
        // chosen. For the values 100 and 180 and a target of 150, br is 30 and ar is 50, so the
        // 180 record is kept.
        if (pos >= 32) {
            //찾은 지점과 그 전것을 가지고 비교하여 가까운쪽으로
            float br = val - ratio;
            float val2 = buffer.getFloat(pos - 8);
            float ar = ratio-val2;
            if(br < 0 || br > ar)
                pos -= 32;
        }
        currentIndex = pos;
        return readLocation(pos);
    }

    /**
     * Picks the record with the smallest squared difference in degrees of longitude and latitude.
     * Ties keep the earlier record.
     */
    public Location findNearest(E7Point pt) {
        if(buffer == null) return null;
        //-- 가장 가까운 점을 찾는다.
        int pos = 0;
        double dst = (pt.longitude - buffer.getInt(4)/1e7);
        dst *= dst;
        double ydst = (pt.latitude - buffer.getInt(8)/1e7);
        dst += (ydst * ydst);
        double dst2;
        int len = buffer.position();
        for(int s_pos = 32; s_pos < len; s_pos += 32){
            dst2 = (pt.longitude - buffer.getInt(s_pos+4)/1e7);
            dst2 *= dst2;
            dst2 += ( (pt.latitude - buffer.getInt(s_pos+8)/1e7) *
                    (pt.latitude - buffer.getInt(s_pos+8)/1e7) );
            if(dst > dst2){
                dst = dst2;
                pos = s_pos;
            }
        }
        currentIndex = pos;
        return readLocation(pos);
    }
    /*
     * current Index는 읽어온 정보의 버퍼상 Index를 나타낸다. 첫 정보는 0
     */
    public Location next() {
        // Returns null at the last record, and also after a cut has reset currentIndex to -1.
        if (buffer == null || currentIndex < 0)
            return null;
        int len = buffer.position();
        if (currentIndex + 32 >= len)
            return null;
        currentIndex += 32;
        return readLocation(currentIndex);
    }

    /**
     * With currentIndex at -1, integer division gives index 0, the first record.
     */
    public int getElapsedTime(){
        return cumulativeTimes[currentIndex/32];
    }

    /**
     * Returns null at the first record and after a cut.
     */
    public Location previous() {
        if (buffer == null || currentIndex < 32)
            return null;
        currentIndex -= 32;
        return readLocation(currentIndex);
    }

    /**
     * Removes every record from the cursor to the mark, both inclusive and in either order. Later
     * records are pulled forward, and their cumulative distances are reduced by the removed
     * length.
     */
    public boolean removeMarkedRange() {
        if (buffer == null)
            return false;
        boolean rc = false;
        int ls = buffer.position();
        if (currentIndex >= 0 && currentIndex < ls &&
                markIndex >= 0 && markIndex < ls) {
            int s = currentIndex;
            int e = markIndex;
            // The end is made exclusive. With the cursor at 64 and the mark at 160, s is 64 and e
            // is 192. With the cursor at 160 and the mark at 64, s is also 64 and e is 192.
            if (s < e) {
                e += 32;
            } else {
                s += 32;
                int t = s;
                s = e;
                e = t;
            }
            //s 뒤부터 e+32번째까지 넣을 데이터가 있으면 이동시킨다.
            int ps = 8;
            int pe = e + 24;
            int count = ls - e;
            float ddist = 0;
            int flags = 0;
            buffer.position(s);
            // The distance is adjusted only when records follow the cut. The removed length is the
            // distance jump across the cut minus the straight line that now joins its two sides,
            // and it is never negative. If the cut starts at 0, the first kept record's distance
            // drops to 0.
            if(count >= 32) {
                ddist = buffer.getFloat(pe);
                if(s != 0) {
                    ddist -= buffer.getFloat(s-ps);
                    Location pos1 = new Location("Stats");
                    pos1.setAltitude(buffer.getFloat(s-12));
                    pos1.setLatitude(buffer.getInt(s-24)/1E7);
                    pos1.setLongitude(buffer.getInt(s-28)/1E7);
                    Location pos2 = new Location("Stats");
                    pos2.setAltitude(buffer.getFloat(e+20));
                    pos2.setLatitude(buffer.getInt(e+8)/1E7);
                    pos2.setLongitude(buffer.getInt(e+4)/1E7);
                    ddist -= pos1.distanceTo(pos2);
                    if(ddist < 0) ddist = 0;
                }
                //세그먼트 구분 플래그는 중간끝이 없음을 보장하기 위해 e지점에 플래그를 설정해준다.
                for (int buf_pos = s; buf_pos < e; buf_pos += 32) {
                    flags |= buffer.getInt(buf_pos + 28);
                }
                if (flags != 0) {
                    buffer.putInt(e + 28, flags);
                }
            }
            // Every kept tail record is shifted by the same ddist, so distances stay continuous
            // across the join.
            for(int buf_pos = e; buf_pos < ls; buf_pos += 32){
                float val = buffer.getFloat(buf_pos + 24);
                buffer.putFloat(buf_pos + 24, val - ddist);
            }
            final byte[] mBuffer = buffer.array();
            // This compacts the tail, and its elapsed times, over the removed range. Position then
            // ends at the new logical length.
            buffer.put(mBuffer, e, count);
            System.arraycopy(cumulativeTimes, e / 32, cumulativeTimes, s / 32, count / 32);
            // The 10-record example with s 64 and e 192 leaves 64 + 128 bytes, or 6 records, and
            // distance comes from the new last record.
            if(buffer.position() >= 32){
                distance = buffer.getFloat(buffer.position()-8);
            } else {
                distance = 0;
            }
            // Both the cursor and the mark are cleared, so a seek is needed before the next browse
            // or cut.
            currentIndex = -1;
            markIndex = -1;
            rc = true;
        }
        return rc;
    }

    /**
     * Sets the mark to the current record and reports whether it falls within the loaded records.
     */
    public boolean markCurrent() {
        if (buffer == null)
            return false;
        markIndex = currentIndex;
        if (markIndex >= 0 && markIndex < buffer.position())
            return true;
        return false;
    }

    public void save(int trackId){
        if(buffer == null)return;
        TrackFileStore.writeTrack(trackId, buffer, false);
    }

}
