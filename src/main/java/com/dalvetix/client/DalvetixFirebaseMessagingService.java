/*
 * Handles incoming Firebase Cloud Messaging messages by reading each message's data-map size and
 * notification payload; neither result is stored.
 */
package com.dalvetix.client;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class DalvetixFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

		remoteMessage.getData().size();
		remoteMessage.getNotification();
	}
}
