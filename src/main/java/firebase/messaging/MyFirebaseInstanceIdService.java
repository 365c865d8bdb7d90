/*
 * Calls FirebaseBridge.register() each time Firebase reports a refreshed instance token, so the
 * bridge can register the new token.
 */
package firebase.messaging;

import com.google.firebase.iid.FirebaseInstanceIdService;

import util.FirebaseBridge;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {
    private static String TAG = MyFirebaseInstanceIdService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        FirebaseBridge.register();
    }
}
