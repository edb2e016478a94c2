/*
 * Restarts registration whenever the instance ID token changes by starting
 * GCMRegistrationIntentService, which fetches a token and posts it to the web service.
 */
package com.multiplatform.stage;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMInstanceID extends InstanceIDListenerService {

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
    	//launch GCMRegistrationIntentService
    		Intent intent = new Intent(this, GCMRegistrationIntentService.class);
            startService(intent);
    }

}
