/*
 * Drives the search bar in an activity's title area. It finds the bar's views by id, wires the
 * close button, the quick-search button and the keyboard's search action, and swaps the title and
 * filter button for the text field while searching. is_search_open decides what quick_search does:
 * the first call only opens the bar, and a later call with non-empty text hands the trimmed text
 * to the activity's search_title. close reverses the view changes and asks the activity to
 * close_search.
 */
package com.multiplatform.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.multiplatform.stage.R;
import com.multiplatform.stage.StageSingsActivity1;

public class SearchHandler {

	SharedPreferences sp;
	SharedPreferences.Editor spe;
	String webservice = "";

	Context ctx;
	EditText search_et;
	TextView title_tv;
	View filter_btn;
	View close_btn;
	
	public boolean is_search_open = false;

	/**
	 * context must be the activity whose layout holds these views; quick_search and close also
	 * cast it to StageSingsActivity1.
	 */
	public SearchHandler(final Context context) {
		this.ctx = context;
		sp = this.ctx.getSharedPreferences("init", Context.MODE_PRIVATE);
		spe = sp.edit();
		webservice = this.ctx.getString(R.string.webservice);

		search_et = (EditText) ((Activity) ctx).findViewById(R.id.search_et);
		title_tv = (TextView) ((Activity) ctx).findViewById(R.id.title_tv);
		filter_btn = ((Activity) ctx).findViewById(R.id.filter_btn);
		close_btn = ((Activity) ctx).findViewById(R.id.close_btn);
		
		close_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		((Activity) ctx).findViewById(R.id.quick_search_btn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						quick_search();
					}
				});
		
		search_et.setInputType(InputType.TYPE_CLASS_TEXT);
		search_et.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// The keyboard's search key acts like the quick-search button; other editor actions return
		// false and get the default handling.
		search_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					quick_search();
					return true;
				} else {
					return false;
				}
			}
		});
		
	}

	public void quick_search() {
		// An open bar holding only whitespace takes the else branch, which shows the bar again and
		// refocuses the field without searching.
		if (is_search_open && search_et.getText().toString().trim().length() != 0) {
			((StageSingsActivity1) ctx).search_title(search_et.getText().toString().trim());
		} else {
			InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Only opening the search toggles the keyboard on; an open one keeps it as it is.
			if (imm != null && !is_search_open) {
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			}
			
			close_btn.setVisibility(View.VISIBLE);
			search_et.setVisibility(View.VISIBLE);
			title_tv.setVisibility(View.GONE);
			filter_btn.setVisibility(View.GONE);
			is_search_open = true;
			search_et.requestFocus();
		}
	}
	
	public void close(){
		((StageSingsActivity1) ctx).close_search();
		is_search_open = false;
		close_btn.setVisibility(View.GONE);
		search_et.setVisibility(View.GONE);
		title_tv.setVisibility(View.VISIBLE);
		filter_btn.setVisibility(View.VISIBLE);
		((Activity) ctx).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.hideSoftInputFromWindow(search_et.getWindowToken(), 0);
		// Clears the text so the next opening starts empty.
		search_et.setText("");
	}

}
