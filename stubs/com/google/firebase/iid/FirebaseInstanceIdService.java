/*
 * Stand-in for the Firebase push service base class, which is not served here: a plain Service
 * whose token refresh callback does nothing until a subclass overrides it.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
