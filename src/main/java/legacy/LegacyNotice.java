package legacy;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * One-time notice for users coming from the old version of the app; the caller removes the
 * "NaverNoti_2" key afterwards, so it is shown once.
 */
public class LegacyNotice {
	public static void handle(Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle("안내")
				.setMessage("이전 버전에서 사용하던 설정이 새 버전으로 옮겨졌습니다.")
				.setPositiveButton("확인", null)
				.show();
	}
}
