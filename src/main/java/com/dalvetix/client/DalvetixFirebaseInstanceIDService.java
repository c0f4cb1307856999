/*
 * Handles Firebase instance-ID token refresh callbacks by requesting the current registration
 * token from FirebaseInstanceId.
 */
package com.dalvetix.client;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class DalvetixFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
		FirebaseInstanceId.getInstance().getToken();
	}

}
