/*
 * Shows a list of question-and-answer items fetched from the web service. onCreate wires the views
 * and starts GetDataTask, whose background step posts num=32 through jsonPostRequest, reshapes the
 * reply with convertStandardJSONString and parses it into a temporary list. onPostExecute then
 * copies that list into mListItems, which the FAQAdapter displays, or shows a toast and error text
 * chosen by the task's error code. The refreshing flag, set and cleared by the task, stops a tap
 * on the error text from starting a second load while one runs.
 */
package com.multiplatform.stage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.multiplatform.adapters.FAQAdapter;
import com.multiplatform.helper.MultiPlatformHelper;
import com.multiplatform.models.FAQObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FAQActivity extends AppCompatActivity {
	
	GetDataTask background_task;
	
	public Tracker mTracker;
	/**
	 * Backs the adapter; onPostExecute clears and refills this same list rather than replacing it,
	 * so the adapter sees the new items.
	 */
	LinkedList<FAQObject> mListItems;
	ListView listview;
	FAQAdapter adapter;
	Context ctx;
	TextView error_msg;
    
    /**
     * Endpoint URL read from resources in onCreate before the first task starts; jsonPostRequest
     * posts to it.
     */
    String webservice="";
    
	SharedPreferences sp;
	SharedPreferences.Editor spe;
	
	/**
	 * True from onPreExecute until onPostExecute or onCancelled runs.
	 */
	boolean refreshing = false;
	View loading;

	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    ctx=this;
	    setContentView(R.layout.faq_layout);
	    
	    //Init Global Variables
	    	sp=getSharedPreferences("init",MODE_PRIVATE);
	    	spe=sp.edit();
	    
	    //Init Constants
		    webservice=getString(R.string.webservice);
	      	//App toolbar
	      	setTitle(null);
	      	Toolbar top_tool_bar = (Toolbar) findViewById(R.id.toolbar);
	      	setSupportActionBar(top_tool_bar);
		
		//Analytics
			AppDef application = (AppDef) getApplication();
			mTracker = application.getDefaultTracker();
			mTracker.setSessionTimeout(300);
			mTracker.enableAutoActivityTracking(true);
		
		//Init App Toolbar
			getSupportActionBar().setTitle("");
			error_msg=(TextView)findViewById(R.id.error_msg);
			loading=findViewById(R.id.loading);
			listview=(ListView)findViewById(R.id.post_listview);
			
			//Back arow listener
				findViewById(R.id.home_btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();					
					}
				});//>>
			
            //Update data when you click error_msg
				error_msg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Retries only when no load is running and the error text is showing, so a
						// tap on the hidden view does nothing.
						if(!refreshing){
							if(error_msg.getVisibility()==View.VISIBLE){
								error_msg.setVisibility(View.INVISIBLE);
								background_task= new GetDataTask();
								background_task.execute();
							}
						}
						
					}
				});
			
		//List View
			mListItems=new LinkedList<FAQObject>();
			adapter=new FAQAdapter(mListItems,ctx){
			};
			listview.setAdapter(adapter);
			
		//initialize loading indicator
			loading.setVisibility(View.VISIBLE);
		
		//Start Loading
			loading.setVisibility(View.VISIBLE);
			background_task= new GetDataTask();
			background_task.execute();
		
	  }
	    /**
	     * Posts num as a form field and returns the reshaped body, or null on any exception such
	     * as a network failure. The call blocks, and doInBackground is its only caller.
	     */
	    public String jsonPostRequest(int num){
	    	FormBody.Builder fb=new FormBody.Builder();
	    	fb.add("num",""+num);
			RequestBody formBody =fb.build();
			String s;
			try{
				OkHttpClient client=new OkHttpClient();
				Request request = new Request.Builder()
			        .url(webservice)
			        .post(formBody)
			        .build();
				
			 	Response response = client.newCall(request).execute();
			 	s=response.body().string();
				if(s!=null){
					s=convertStandardJSONString(s);
				}
			}catch(Exception e){
				s=null;
			}
			return s;
		}
	    /**
	     * Escapes such as \n are left to the parser. Quoted objects are unwrapped so they parse as
	     * objects, e.g. "posts":"{...}", becomes "posts":{...},.
	     */
	    public String convertStandardJSONString(String data_json){
	        data_json = MultiPlatformHelper.unquote_objects(data_json);
	        // Each replace is a plain text substitution over the whole body, string values
	        // included, not a JSON-aware step.
	        data_json = data_json.replace("\"{", "{");
	        data_json = data_json.replace("}\",", "},");
	        data_json = data_json.replace("}\"", "}");
	        return data_json;
	    }
	//Return to previous page
		@Override
		public boolean onOptionsItemSelected(MenuItem item){
		    switch(item.getItemId()){
		    case android.R.id.home:
		    	onBackPressed();
		        return true;
		    default:
		        return super.onOptionsItemSelected(item);
		    }
		}
	//Keep screen on if enabled, report screen view
		@Override
		protected void onResume() {
    		sp=getSharedPreferences("init",MODE_PRIVATE);
		    // Defaults to true, so the screen stays on unless wake was saved as false; the
		    // preferences are reread on each resume to pick up a changed setting.
		    if(sp.getBoolean("wake", true)){
		    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		    }else{
		    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		    }
		    super.onResume();
			if (mTracker != null) {
			    mTracker.setScreenName(this.getClass().getSimpleName());
			    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
			}
			
		}
	//AsyncTask
	  	private class GetDataTask extends AsyncTask<Boolean, Boolean, Boolean>{
		    /**
		     * 0 means success; 1 no reply or a blank one, 2 a result of false or no posts array, 3
		     * text that failed to parse. onPostExecute picks its toast and error text from this.
		     */
		    int error=0;
		    /**
		     * Filled off the UI thread and copied into mListItems only in onPostExecute.
		     */
		    List<FAQObject> templist=new ArrayList<FAQObject>();
	  		  		
	  	    protected void onPreExecute (){
	  	    	super.onPreExecute();
	  	    	refreshing=true;
	  	    	if(mListItems!=null){
	  	    		// Shows the spinner only when the list is empty, so a reload over existing
	  	    		// items keeps them visible without it.
	  	    		if(mListItems.size()==0){
			  	    	loading.setVisibility(View.VISIBLE);
			  	    }
	  	    	}
	  	    }
	  	    protected Boolean doInBackground(Boolean... params){
				
				String temp=jsonPostRequest(32);
				if(temp==null){
					error=1;
					return false;
				}else{
					if(temp==null || temp.trim().equals("")){
						 error=1;
						 return false;
					}else{
						try{
						   JSONArray jArray=new JSONArray(temp);
							// Every element must carry result and posts; a result of false in any
							// one aborts the whole load, and posts from several elements are
							// appended together.
							for(int i=0;i<jArray.length();i++){
							   JSONObject json_obj=jArray.getJSONObject(i);
							   // A missing result key throws JSONException, which ends up as error
							   // 3.
							   String temp_result=json_obj.getString("result");
							   if(temp_result.trim().equals("false")){
								   error=2;
								   return false;
							   }
							   
							   JSONArray jArray2=null;
							   try{
								   jArray2=json_obj.getJSONArray("posts");
							   }catch(Exception e){
								   
							   }
							   if(jArray2==null){
								     error=2;
								     return false;
							   }
							   for(int j=0;j<jArray2.length();j++){
								   // A post whose title or content is missing throws here and is
								   // skipped on its own instead of failing the load.
								   try{
									   FAQObject obj=new FAQObject();
									   JSONObject oneObject = jArray2.getJSONObject(j);
									   // A line break or tab left escaped as "\\n", "\\r" or "\\t"
									   // becomes the character itself.
									   obj.title=oneObject.getString("title").replace("\\n", "\n").replace("\\r", "\r").replace("\\t","\t");
									   obj.content=oneObject.getString("content").replace("\\n", "\n").replace("\\r", "\r").replace("\\t", "\t");
									   templist.add(obj);   
								   }catch(Exception e){
									   
								   }
							    }
							}
						}catch(JSONException e){
							error=3;
							return false;
						}
						// Also reached when no posts were found, so the result is true with an
						// empty list.
						return true;
					}
				}
			}
  		    protected void onPostExecute(Boolean result){
				// The list is replaced only after the whole response parsed, and on the UI
				// thread, so any failure leaves the previous items in place.
				if(result){
					if(mListItems==null){
						mListItems=new LinkedList<FAQObject>();
					}
					mListItems.clear();
					for(int i=0;i<templist.size();i++){
						mListItems.add(templist.get(i));
					}
				}
  		    	if(error==1){
  		    		Toast.makeText(ctx,getString(R.string.connection_error),Toast.LENGTH_SHORT).show();
  		    		if(mListItems.size()==0){
  		    			error_msg.setVisibility(View.VISIBLE);
	  		    		error_msg.setText(getString(R.string.connection_error));
  		    		}
  		    	}else if(error==3){
  		    		Toast.makeText(ctx,getString(R.string.programm_error),Toast.LENGTH_SHORT).show();
  		    		if(mListItems.size()==0){
  		    			error_msg.setVisibility(View.VISIBLE);
	  		    		error_msg.setText(getString(R.string.programm_error));
  		    		}
  		    	}else  if(error==2){
  		    		Toast.makeText(ctx,getString(R.string.no_data),Toast.LENGTH_SHORT).show();
  		    		if(mListItems.size()==0){
  		    			error_msg.setVisibility(View.VISIBLE);
	  		    		error_msg.setText(getString(R.string.no_data));
  		    		}
  		    	}else if(result==true&& mListItems.size()!=0){
  		    		adapter.mList=mListItems;
  		    		if(error_msg.getVisibility()==View.VISIBLE){
  		    			error_msg.setVisibility(View.INVISIBLE);
  		    		}
  		    	}
	      		// Runs in every case so the list view redraws whether its items were replaced or
	      		// left as they were.
	      		adapter.notifyDataSetChanged();
	      		loading.setVisibility(View.INVISIBLE);
	      		refreshing=false;
	      	}
  		    
  		    @Override
  		    protected void onCancelled() {
  		    	super.onCancelled();
  		    	// Cleared here as well, otherwise a cancelled load would leave refreshing true and
  		    	// block every later retry tap.
  		    	refreshing=false;
  		    	loading.setVisibility(View.INVISIBLE);
  		    }
  		    
  	 	}
  	 	
 
	  	  
}
