/*
 * Lists every name in one channel, chosen by the "tabType" extra, together with a "selected" flag
 * taken from SettingsDB, and lets the user filter that list by typed text. Names come from the
 * channel's TabSettingDB when it already has data. Otherwise they are parsed from XML on a
 * background thread while a loading dialog shows. ProcessNameList runs on the UI thread: if the
 * cache was empty it stores the names there, then it builds the rows. listBasicData holds every
 * row, and listData is the filtered list that the adapter shows, so filtering refills listData in
 * place and then notifies the adapter.
 */
package com.dorvivik.gamefront.walkthroughs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.dorvivik.common.util.Log;
import com.dorvivik.gamefront.walkthroughs.adapter.TabItemAdapter;
import com.dorvivik.gamefront.walkthroughs.base.BaseActivity;
import com.dorvivik.gamefront.walkthroughs.handler.TabSettingPageNamesHandler;
import com.dorvivik.gamefront.walkthroughs.handler.XmlParser;
import com.dorvivik.gamefront.walkthroughs.helpers.SettingsDB;
import com.dorvivik.gamefront.walkthroughs.helpers.TabSettingDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TabSettingScreen extends BaseActivity{
	public TabSettingScreen() {
		super(true, R.layout.tabsettingscreen);
	}
	
	
	
	SettingsDB SDBOper;
	TabSettingDB TabSDBOper;
	String PREFS_NAME = "com.dorvivik.breakwalkthrough";
    ListView list;
    /**
     * listBasicData holds every row for the channel. listData is the very list object given to
     * TabItemAdapter, so it must be cleared and refilled rather than replaced.
     */
    Map<String, String> settingMap = new HashMap<String, String>();
    String mTabChannel = new String();
    ImageView clear_button;
    private EditText filterEdit;
    ArrayList<HashMap<String, Object>> listBasicData = new ArrayList<HashMap<String, Object>>();
    TabItemAdapter listItemAdapter;
    /**
     * This is true once the channel's cache holds names. ProcessNameList writes to the cache only
     * while it is false.
     */
    Boolean load_finish = false;
    private final Class<?> TAG = getClass();
    public ArrayList<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();
    private ProgressDialog pDialog;

    
    
    public void onCreateAfterSplashShown(Bundle savedInstanceState) {
    	super.onCreateAfterSplashShown(savedInstanceState);
    	Bundle bundle = getIntent().getExtras();
    	// The extra is one of "gameId", "platform", "publisher" or "genre" when the screen is
    	// opened from the organize screen's buttons.
    	mTabChannel = bundle.getString("tabType");
		if (SDBOper != null) {
			SDBOper.close();	
		} else {
			SDBOper = new SettingsDB(this);
		}
					
		Log.d(TAG, "tabonCreate");
		list=(ListView)findViewById(R.id.tab_list);
		clear_button = (ImageView)findViewById(R.id.clearButton);
		clear_button.setOnClickListener(clear_listener);
		clear_button.setVisibility(View.INVISIBLE);
		filterEdit = (EditText)findViewById(R.id.edit_filter);
		filterEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus hides the keyboard and the clear button.
				if(!filterEdit.hasFocus()) {
					InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),0);
				    clear_button.setVisibility(View.INVISIBLE);
				}
			}
		});
		filterEdit.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				clear_button.setVisibility(View.VISIBLE);
				// The match is case-insensitive because both the typed text and the name are
				// lowercased, and any substring match counts. For example, "ha" matches "Halo" and
				// "Shadow".
				String txt=s.toString().toLowerCase();
				if (null != listData) {
					listData.clear();
					// Until ProcessNameList has run, listBasicData is empty and listItemAdapter is
					// still null. This size check keeps typing before the load from touching the
					// adapter.
					if (null != listBasicData && listBasicData.size()>0) {
						for (HashMap<String, Object> mTabNameRow : listBasicData) {
							String gameName;
							int index = mTabNameRow.get("name").toString().indexOf(";"); 
							if (index != -1) {
								gameName = mTabNameRow.get("name").toString().substring(index+1);
							} else {
								gameName = mTabNameRow.get("name").toString();
							}	
							String pinyin=gameName.toLowerCase();
							if(pinyin.startsWith(txt) || pinyin.startsWith(txt.toLowerCase()) || pinyin.startsWith(txt.toUpperCase()) || pinyin.indexOf(txt) != -1){
								listData.add(mTabNameRow);
									}
							 }
						// Empty text hides the clear button and restores the full list.
						if ("".equals(txt)){
							clear_button.setVisibility(View.INVISIBLE);
							initShowData();
						}
						listItemAdapter.notifyDataSetChanged();
						}
					else{
						return;
					}
				} else {
					return;
				}
			}		
		});
		
		

		/**
		 * get localDB
		 * check localDB ready or not
		 * if exists, get data from bd
		 * if not, download xml and then insert to local DB
		 */
		
		if (TabSDBOper != null) {
			TabSDBOper.close();	
			Log.d(TAG, "TabSDBOper!=null");
		}
		TabSDBOper = new TabSettingDB(this, mTabChannel);
		synchronized (TabSDBOper) {
			TabSDBOper.open();		
		}
		// This decides the path: cached names are shown at once, and an empty cache starts the
		// download.
		load_finish = TabSDBOper.DBHasData();
		ArrayList<String> name_tab;
		// show the data
		if (load_finish) {
			name_tab = new ArrayList<String>();
			name_tab = TabSDBOper.GetSetNameList();
			TabSDBOper.close();
			// This call is made from onCreate, which already runs on the UI thread, so the
			// runnable runs at once.
			runOnUiThread(new ProcessNameList(name_tab));
		} else {
			TabSDBOper.close();
			downTabscreenNamelist();
		}
    }
	
	@SuppressLint("NewApi")
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if ((Object) this instanceof MainActivity) {
				return super.onOptionsItemSelected(item);
			} else {
				Intent mainIntent = new Intent(this, MainActivity.class);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainIntent);
				overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
				return true;
			}
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	private View.OnClickListener clear_listener = new View.OnClickListener(){		
		@Override
		public void onClick(View v) {
			if(filterEdit!=null){
				filterEdit.setText("");
			}
		}};
		
    /**
     * Refills listData in place with every row and returns that same object, so the adapter keeps
     * its reference.
     */
    public ArrayList<HashMap<String, Object>> initShowData(){
		listData.clear();
		listData.addAll(listBasicData);
		return listData;
	}
    
    ArrayList<String> nametemp = new ArrayList<String>();
    private void hideLoadingWidget() {
		if (pDialog != null) {
			try{
				pDialog.dismiss();
			}catch(IllegalArgumentException e){
				Log.e(TAG, "Error close dialog");
			}
			pDialog = null;
		}
    }
    
    /**
     * If parsing throws, an error dialog is posted, but ProcessNameList still runs afterwards with
     * the cleared list. That empty run hides the loading dialog and shows no rows.
     */
    private void downTabscreenNamelist() {
		displayLoadingWidget();
		if (nametemp != null) {
			nametemp.clear();
		} else {
			nametemp = new ArrayList<String>();
		}    
		Thread TabSettingNameLoaderThread = new Thread(null, new Runnable() {
			@Override
			public void run() {
				try {
					TabSettingPageNamesHandler tabNameListHandler = new TabSettingPageNamesHandler(mTabChannel);
					if (nametemp != null) {
						nametemp.clear();
					}
					// The handler is built for this channel, so it fetches names for that channel
					// only.
					nametemp = XmlParser.parseSAX(tabNameListHandler);		
				} catch (Exception e) {
					Log.e(TAG, "Error fetching content", e);
					if (!isFinishing()) {
						runOnUiThread(showErrorMessage);
					}
				}
				if (!isFinishing()) {
					runOnUiThread(new ProcessNameList(nametemp));
				}
			}
		}, "TabSettingNameLoader");
		
		TabSettingNameLoaderThread.start();
	}
    
    /**
     * Runs on the UI thread. It hides the loading dialog, then writes the names to the channel
     * cache if that cache was empty. It then builds one row per name, with "selected" true when
     * SettingsDB already holds that name, and sets a new adapter on the full list.
     */
    protected class ProcessNameList implements Runnable {
		ArrayList<String> name;

		ProcessNameList(ArrayList<String> nametemp) {
			name = nametemp;
		}

		@Override
		public void run() {
			if (listBasicData != null) {
				listBasicData.clear();
			} else {
				listBasicData = new ArrayList<HashMap<String, Object>>();
			}
			hideLoadingWidget();
			String TabDBname;
			if (load_finish == false) {
				TabSDBOper.open();
				for (int i = 0; i < name.size(); i++) {
					TabDBname = name.get(i);
					TabSDBOper.insert(TabDBname);
				}
				TabSDBOper.close();
				// Set here so that later runs, and the filter, do not insert the same names again.
				load_finish = true;
			}
			SDBOper.open();
			for (int i = 0; i < name.size(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				String gameName = name.get(i);
				map.put("name", gameName);
				Boolean checked = SDBOper.hasNameInfo(name.get(i));
				map.put("selected", checked);
				listBasicData.add(map);
			}
			SDBOper.close();
			ArrayList<HashMap<String, Object>> tabData = initShowData();
			listItemAdapter = new TabItemAdapter(TabSettingScreen.this, tabData, mTabChannel);
			list.setAdapter(listItemAdapter);
		}
	}
	
    /* Show the loading widget */
	private void displayLoadingWidget() {
		if (!isFinishing()) {
			String tabName = null;
			try {
			if(mTabChannel.equalsIgnoreCase("gameId")) {
				tabName = getString(R.string.organize_type_games);
			} else if(mTabChannel.equalsIgnoreCase("platform")){
				tabName = getString(R.string.organize_type_platforms);
			} else if(mTabChannel.equalsIgnoreCase("publisher")){
				tabName = getString(R.string.organize_type_publisher);
			} else if(mTabChannel.equalsIgnoreCase("genre")){
				tabName = getString(R.string.organize_type_genres);
			}
			
			pDialog = ProgressDialog.show(TabSettingScreen.this, "", "Loading " + tabName + ". Please wait", true, true, 
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							TabSettingScreen.this.finish();
						}
					});
			pDialog.setCanceledOnTouchOutside(false);	
			} catch(WindowManager.BadTokenException e) {
				Log.w(TAG, "dialog show error");
			}
		}
	}
    
	protected Runnable showErrorMessage = new Runnable() {
		
		// Keeps the last dialog so that a second failure does not stack another one while the
		// first is still open.
		private AlertDialog dlg;

		@Override
		public void run() {	
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK calls refresh, and both buttons close the dialog.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						refresh(); 
					}
					dialog.dismiss();
				}
			};
			if(isFinishing() || (dlg != null && dlg.isShowing())){
				return;
			}
			try {
				dlg =  new AlertDialog.Builder(TabSettingScreen.this)
				.setMessage(
						"Unable to get the namelist. Click OK to reload.")
				.setPositiveButton("OK", listener).setNegativeButton(
						"Cancel", listener).create();
				dlg.show();
				dlg.setCanceledOnTouchOutside(false);
			} catch(WindowManager.BadTokenException e) {
				Log.w(TAG, "dialog show error");
			}
		}
	};
	
	/**
	 * MENU and SEARCH are consumed without reaching the base class. The first BACK press closes
	 * the screen with a reverse slide and returns false. Every other key goes to the base class.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean return_value = true;
	    if (keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_SEARCH) {
	        if (keyCode == KeyEvent.KEYCODE_BACK
	                && event.getRepeatCount() == 0) {
                finish();
                overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
                return_value = false;
	        } else {
	        	return_value = super.onKeyDown(keyCode, event);
	        }
	    }
		return return_value;
	}
	
	
}
