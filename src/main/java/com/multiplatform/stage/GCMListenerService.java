/*
 * Receives push messages and turns them into notifications and in-app updates. A message whose
 * text starts with { goes to parse, which for type chat stores the message in the conversation
 * database, notifies unless the sender is muted, and broadcasts update_activity to the app's own
 * package. Any other text is split on *** into a title and content saved to preferences, and
 * generateNotification then shows a notification opening SettingActivity and broadcasts gcm, but
 * only when the login flag is set. Blocked and muted senders are read from the init preferences as
 * strings holding *id* entries.
 */
package com.multiplatform.stage;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;
import com.multiplatform.helper.ConversationHelper;
import com.multiplatform.helper.DataBaseHelper;
import com.multiplatform.models.ChatObject;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class GCMListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";
    SharedPreferences sp;
    SharedPreferences.Editor spe;
    
    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Data sent without a message key gives null, and the handler then does nothing.
        String message = data.getString("message");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);
    	sp=getSharedPreferences("init",MODE_PRIVATE);
    	spe=sp.edit();
    	
    	if(message!=null){
    		// Leading whitespace is ignored when deciding between JSON and plain text.
    		if(message.trim().startsWith("{")){
    			parse(message);
    		}else{
		    	sp=getSharedPreferences("init",MODE_PRIVATE);
		    	spe=sp.edit();
		    	
	    		String title="";
	    		String content="";
	    		try{
		    		// Pattern.quote is needed because * is a regex metacharacter. For example,
		    		// Sale***Half price gives title Sale and content Half price; text with no ***
		    		// makes index 1 throw, so nothing is saved and no notification is shown.
		    		title=message.split(Pattern.quote("***"))[0];
		    		content=message.split(Pattern.quote("***"))[1];
		    		AppDef.preferences.edit().putString("notify_title", title).commit();
		    		AppDef.preferences.edit().putString("notify_content", content).commit();
	    		}catch(Exception e){
	    			return;
	    		}
	    		
	    		// Without a saved login flag the title and content are stored but no notification
	    		// is shown.
	    		if(sp.getBoolean("login", false)==false){    
	    			
	    		}
	    		else{
	    			generateNotification(GCMListenerService.this,title);
	    		}
    		}
    			
    	}
    	
    }
    public void parse(String json){
		try{
			 
			JSONObject jo=new JSONObject(json);
				try{
					 
					if(jo.getString("type").equals("chat")){
						ChatObject obj=new ChatObject();
						obj.user_id=jo.getString("user_id");
						// Ids are matched with asterisks on both sides so that, say, id 4 does not
						// match an entry *42*; a blocked sender's message is dropped entirely.
						if(!sp.getString("block_users","").contains("*"+obj.user_id+"*")){
							obj.self="0";
							obj.name=jo.getString("name");
							obj.conversation_name=jo.getString("name");
							obj.image=jo.getString("image");
							obj.conversation_image=jo.getString("image");
							obj.date=jo.getString("date");
							obj.msg=jo.getString("message");
							
							// The database is created and opened before
							// ConversationHelper.insert_message is called; any failure in this
							// block is rethrown and ends handling of this message after the outer
							// catch logs it.
							DataBaseHelper database =new DataBaseHelper(GCMListenerService.this,"conversation.db");
					        try {
					            database.createDataBase();
					            database.openDataBase();
					            ConversationHelper.insert_message(GCMListenerService.this, obj);
					            
					            long temp_notifi_id=6536;
				        	    try{
				        		    // Each numeric sender gets its own notification id, so a new
				        		    // message from one person replaces their earlier notification;
				        		    // a non-numeric id falls back to 6536, shared by all such
				        		    // senders, and an id beyond int range is truncated by the cast
				        		    // below.
				        		    temp_notifi_id=Long.valueOf(obj.user_id);
				        	    }catch(Exception e){
				        		    temp_notifi_id=6536;
				        	    }
					            
						        Intent i=new Intent(GCMListenerService.this,ChatListActivity.class);
						        i.putExtra("msg", new Gson().toJson(obj));
						        i.putExtra("type", "chat");
						        // Muting one user or all chat only suppresses the notification;
						        // the message is still stored and broadcast.
						        if(!sp.getString("mute_users","").contains("*"+obj.user_id+"*") && sp.getBoolean("mute_chat", false)==false){
						    	    send_notification(GCMListenerService.this,i,(int)temp_notifi_id,obj.name,obj.msg);
						        }
					            // Open screens receive the message JSON through this broadcast,
					            // sent whether or not a notification was shown.
					            Intent broadcast_i=new Intent("update_activity");
					            broadcast_i.putExtra("msg", new Gson().toJson(obj));
					            broadcast_i.putExtra("type", "chat");
					            send_broadcast(GCMListenerService.this, broadcast_i);
					            database.close();
					        } catch (Exception e) {
					            // The catch below logs it; the message handler goes on.
					            throw new RuntimeException("Unable to create database", e);
					        }
						}
				        
					}else if(jo.getString("type").equals("public")){
					}
				}catch(Exception e){
					Log.e(TAG, "Chat message dropped: " + json, e);
				}
		}catch(Exception e){
			
		}
	}
    //Send local notification
	@SuppressWarnings("deprecation")
	private static void send_notification(Context context,Intent notificationIntent,int id,String title,String content) {
	    int icon = R.mipmap.ic_launcher;        // icon from resources
	    
	    NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
	    PendingIntent intent;
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
		   | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    // One PendingIntent per sender (the notification id), its extras replaced by the newest message.
	    intent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		
	    NotificationCompat.Builder builder=new NotificationCompat.Builder(context);
	    builder.setAutoCancel(false);
	    builder.setContentTitle(title);
	    builder.setContentText(content);
	    builder.setSmallIcon(icon);
	    builder.setContentIntent(intent);
	    builder.setOngoing(false);
	    
	    Notification notification=builder.build();
	    // Set after build, this makes a tap dismiss the notification even though the builder was
	    // given setAutoCancel(false).
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    	// Pattern in milliseconds: wait 0, vibrate 100, pause 200, vibrate 300.
    	notification.vibrate = new long[] { 0, 100, 200, 300 };
    	notification.defaults |= Notification.DEFAULT_LIGHTS;
    	notification.defaults |= Notification.DEFAULT_SOUND;
	    notificationManager.notify(id, notification);
	}
	static void send_broadcast(Context context,Intent i){

		// Restricting the intent to the app's package keeps other apps from receiving it.
		i.setPackage(context.getPackageName());
		context.sendBroadcast(i);
	}
									
	//Send local notification
		@SuppressWarnings("deprecation")
		private static void generateNotification(Context context, String message_string) {

		    int icon = R.mipmap.ic_launcher;        // icon from resources
		    long when = System.currentTimeMillis();
		    NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		    Notification notification = new Notification(icon,message_string, when);

		    String title = context.getString(R.string.app_name);
		    
		    Intent notificationIntent = new Intent(context, SettingActivity.class);
		    notificationIntent.putExtra("gcm", true);
		    // set intent so it does not start a new activity
		    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
		            Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    // Request code 0 and no flags, so a matching PendingIntent already held by the system
		    // is reused as it stands.
		    PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		    
		    NotificationCompat.Builder builder=new NotificationCompat.Builder(context);
		    builder.setAutoCancel(false);
		    builder.setContentTitle(title);
		    builder.setContentText(message_string);
		    builder.setSmallIcon(icon);
		    builder.setContentIntent(intent);
		    builder.setOngoing(false);
		    
		    notification=builder.build();

		    notification.flags |= Notification.FLAG_AUTO_CANCEL;
		    
	    	notification.vibrate = new long[] { 0, 100, 200, 300 };
	    	notification.defaults |= Notification.DEFAULT_LIGHTS;
	    	notification.defaults |= Notification.DEFAULT_SOUND;
		    
		    // Fixed id 0, so each plain message replaces the previous notification instead of
		    // stacking.
		    notificationManager.notify(0, notification);
		    
		    
		    // Sends gcm with an empty message, so receivers learn only that a message arrived.
		    updateMyActivityMessage(context,"");
		}
		static void updateMyActivityMessage(Context context,String message) {

			 Intent intent = new Intent("gcm");

			 intent.putExtra("message", message);
			 intent.setPackage(context.getPackageName());

			 //send broadcast
			 context.sendBroadcast(intent);
		}
}
