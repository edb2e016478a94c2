package com.multiplatform.stage;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Started from SplashActivity (when Play services are available) and from GCMInstanceID when the
 * token refreshes. Each start intent is handled once on a worker thread.
 */
public class GCMRegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    
    SharedPreferences sp;
    SharedPreferences.Editor spe;

    public GCMRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
    		sp=getSharedPreferences("init",MODE_PRIVATE);
    		spe=sp.edit();
    		
            try {
                InstanceID instanceID = InstanceID.getInstance(this);
                // getToken blocks on the network, which is allowed here because onHandleIntent
                // runs off the main thread.
                String token = instanceID.getToken(getString(R.string.gcm_sender_id), "GCM", null);
    	    		
    	    	//send user_id, token and latlng to server
                if (sendRegistrationToServer(token) == null) {
                    Log.e(TAG, "Registration token not sent");
                }
            } catch (Exception e) {
                Log.e(TAG, "No registration token", e);
            }
        } catch (Exception e) {
        	
        }
    }
	
    /**
     * Sends the GCM registration token with the user id and location to the web service.
     *
     * @param token The GCM registration token.
     * @return The server response, or null on failure.
     */
    public String sendRegistrationToServer(String token) {
        FormBody.Builder fb=new  FormBody.Builder();
        fb.add("num","1010");
        fb.add("token",token);
        
        // Missing preferences are sent as "0", so the form always carries user_id, latitude and
        // longitude, even before login or a location fix.
        String user_id=sp.getString("user_id", "0");
        fb.add("user_id",""+user_id);
        
        String latitude=""+sp.getString("lat","0");
        fb.add("latitude",latitude);
        
        String longtitude=""+sp.getString("lng","0");
        fb.add("longitude",longtitude);
        
        fb.add("android","1");
        
		
		RequestBody formBody =fb.build();
		String s=null;
		try{
			OkHttpClient client=new OkHttpClient();
			Request request = new Request.Builder().url(getString(R.string.webservice)).post(formBody).build();
			
		 	Response response = client.newCall(request).execute();
		 	s=response.body().string();
		}catch(Exception e){

		}
		// Null on any failure, which onHandleIntent logs.
		return s;
		
		
    }
    
    
}
