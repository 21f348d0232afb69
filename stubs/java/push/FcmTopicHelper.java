// Stand-in for push.FcmTopicHelper, the app's Firebase set-up helper (FirebaseApp.initializeApp).
package push;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

public final class FcmTopicHelper {
    private FcmTopicHelper() {}

    public static void init(Context context) {
        FirebaseMessaging.initialize(context);
    }
}
