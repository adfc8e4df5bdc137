/*
 * Shows the user's saved page entries from SettingsDB as a drag-sortable list, and four buttons
 * that open a picker screen for each channel. SetList holds the stored entries and the adapter
 * holds their names, so both lists must stay in the same order by index. Dragging a row moves it
 * in both lists and rewrites the whole table. Deleting a row asks for confirmation, then removes
 * it from the database and from both lists. Returning to this screen reloads everything from the
 * database, so changes made in the picker screens appear.
 */
package com.dorvivik.gamefront.walkthroughs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.dorvivik.common.util.Log;
import com.dorvivik.gamefront.walkthroughs.base.BaseActivity;
import com.dorvivik.gamefront.walkthroughs.helpers.SettingsDB;
import com.dorvivik.gamefront.walkthroughs.helpers.Tracker;
import com.dorvivik.gamefront.walkthroughs.models.SettingInfo;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

// organize activity
public class SettingScreenActivity extends BaseActivity {
	public SettingScreenActivity() {
		super(true, R.layout.settingscreen);
	}

	public static int totalnums;

	SettingsDB SetDB;

	private DragSortListView mListView;

	private DraggableArrayAdapter adapter = null;

	String PREFS_NAME = "com.dorvivik.breakwalkthrough";

	private final Class<?> TAG = getClass();

	ArrayList<SettingInfo> SetList = new ArrayList<SettingInfo>();

	int index = 0;

	/**
	 * Each button sends its own "tabType" value, which the picker screen reads to choose its
	 * channel. Only the screen class and that value differ between the four cases.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			Intent intent = new Intent();

			switch (v.getId()) {
			case R.id.button1:
				bundle.putString("tabType", "gameId");
				intent = new Intent(SettingScreenActivity.this,
						GamesTabSettingScreen.class);
				break;
			case R.id.button2:
				bundle.putString("tabType", "platform");
				intent = new Intent(SettingScreenActivity.this,
						PlatformsTabSettingScreen.class);
				break;
			case R.id.button3:
				bundle.putString("tabType", "publisher");
				intent = new Intent(SettingScreenActivity.this,
						PublisherTabSettingScreen.class);
				break;
			case R.id.button4:
				bundle.putString("tabType", "genre");
				intent = new Intent(SettingScreenActivity.this,
						GenresTabSettingScreen.class);
				break;
			}
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.out_to_left, R.anim.in_from_right);
		}
	};


	public void onCreateAfterSplashShown(Bundle savedInstanceState) {
		super.onCreateAfterSplashShown(savedInstanceState);
		Button button1 = (Button) findViewById(R.id.button1);
		Button button2 = (Button) findViewById(R.id.button2);
		Button button3 = (Button) findViewById(R.id.button3);
		Button button4 = (Button) findViewById(R.id.button4);
		button1.setOnClickListener(listener);
		button2.setOnClickListener(listener);
		button3.setOnClickListener(listener);
		button4.setOnClickListener(listener);
		// get the desktop display List of DB
		SetDB = new SettingsDB(this);
		// getData opens SetDB, so it must be created first. getData also fills SetList in the same
		// order as the returned names.
		ArrayList<String> array = getData();
		mListView = (DragSortListView) findViewById(R.id.list);
		mListView.setDropListener(onDrop);
		mListView.setDragScrollProfile(ssProfile);
		adapter = new DraggableArrayAdapter(array);
		mListView.setAdapter(adapter);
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

	/**
	 * Moves the row from index from to index to. Because the adapter keeps the passed list as its
	 * backing store, remove and insert also change adapter.arrayList. Afterwards the table is
	 * cleared and every entry is inserted again in the new order, so the stored order matches the
	 * screen.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			String item = adapter.arrayList.get(from);
			adapter.remove(item);
			adapter.insert(item, to);
			// move the matching setting entry as well
			SettingInfo items = SetList.get(from);
			SetList.remove(items);
			SetList.add(to, items);
			// rewrite the stored order
			SetDB.open();
			SetDB.del();
			for (int i = 0; i < SetList.size(); i++) {
				SettingInfo set_info = new SettingInfo();
				set_info = SetList.get(i);
				String name = set_info.getName();
				String type = set_info.getConType();
				SetDB.insert(name, type);
			}
			SetDB.close();
		}
	};

	/**
	 * Sets the auto-scroll speed while a row is dragged near an edge, where w is how close it is
	 * to that edge, from 0 to 1. For example, w = 0.5 gives 5.0, and w = 0.9 with 20 rows gives 20
	 * / 0.001 = 20000.
	 */
	private DragSortListView.DragScrollProfile ssProfile = new DragSortListView.DragScrollProfile() {
		@Override
		public float getSpeed(float w, long t) {
			if (w > 0.8f) {
				// Traverse all views in a millisecond
				return ((float) adapter.getCount()) / 0.001f;
			} else {
				return 10.0f * w;
			}
		}
	};

	// get DB data
	private ArrayList<String> getData() {
		SetDB.open();
		ArrayList<String> namelist = new ArrayList<String>();
		SetList = SetDB.getSetDataList();
		namelist = SetDB.getSetNameList();
		SetDB.close();
		return namelist;
	}

	/**
	 * The picker screens can add entries while this screen is stopped, so the list is rebuilt when
	 * the screen comes back.
	 */
	public void onRestart() {
		super.onRestart();
		initScreen();
	}

	/**
	 * A new adapter is built on the fresh list, rather than the old one being refilled.
	 */
	private void initScreen() {
		// get the desktop display List of DB and init the adapter
		ArrayList<String> array = getData();
		if (adapter != null) {
			adapter.clear();
			adapter = new DraggableArrayAdapter(array);
		} else {
			adapter = new DraggableArrayAdapter(array);
		}
		mListView.setAdapter(adapter);
	}

	// adapter UI
	class DraggableArrayAdapter extends ArrayAdapter<String> {

		/**
		 * This is the same list object given to ArrayAdapter, so rows can be read by index here
		 * while changes made through the adapter stay in step.
		 */
		ArrayList<String> arrayList = new ArrayList<String>();

		public DraggableArrayAdapter(ArrayList<String> array) {
			super(SettingScreenActivity.this, R.layout.settingscreen_item,
					R.id.name, array);
			arrayList = array;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.settingscreen_item, parent, false);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.delete = (ImageView) convertView.findViewById(R.id.delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Stored names may carry a prefix ending in ';', and only the text after the first ';'
			// is shown; for example "x;Halo" shows "Halo". The two entries named below get no
			// delete icon, so they cannot be removed from this screen.
			if (position >= 0 && position < arrayList.size()) {
				String gamename = arrayList.get(position).trim();
				int index = gamename.indexOf(";");
				if (index != -1) {
					gamename = gamename.substring(index + 1);
				}

				if (gamename.equalsIgnoreCase("Popular Games") || gamename.equalsIgnoreCase("Latest Walkthroughs")) {
					holder.delete.setVisibility(View.INVISIBLE);
				} else {
					holder.delete.setVisibility(View.VISIBLE);
				}
				holder.name.setText(gamename);
				holder.delete.setOnClickListener(deletelistner);
				// The row's position is stored on the icon so that the single shared delete
				// listener knows which row was tapped.
				holder.delete.setTag(position);

			}
			return convertView;
		}

		/**
		 * Returns the display name with the same ';' prefix removal as getView, not the raw stored
		 * string.
		 */
		public String getItem(int position) {
			String name = arrayList.get(position).trim();
			int index = name.indexOf(";");
			if (index != -1) {
				name = name.substring(index + 1);
			}
			return name;
		}
	}

	public final class ViewHolder {
		public TextView name;
		public ImageView delete;
	}

	// delete item
	private View.OnClickListener deletelistner = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = ((Integer) v.getTag()).intValue();
			delete(position);
		}
	};

	/**
	 * index is the row's position when the dialog opens, and it is used for both SetList and
	 * adapter.arrayList. The database row is deleted using the raw stored string, while the prompt
	 * and the tracking label use the display name.
	 */
	private void delete(final int index) {
		final String name = adapter.getItem(index);
		// show the alert box
		String prompt = "Remove " + name + " from your page?";
		DialogInterface.OnClickListener clear_listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					SettingInfo set_info = new SettingInfo();
					set_info = SetList.get(index);
					String type = set_info.getConType();
					// The tracking label uses "game" in place of "gameId"; for example, the label
					// becomes "game_Halo".
					if (type.equalsIgnoreCase("gameId")) {
						type = "game";
					}
					Tracker.trackEvent("Personalize", "Remove Item", type + "_"
							+ name);
					String item = adapter.arrayList.get(index);
					SetDB.open();
					SetDB.del(item);
					Log.d(TAG, "SetDB.del(item);");
					SetDB.close();
					Log.d(TAG, "SetDB.close();");
					SetList.remove(index);
					adapter.remove(item);
				}
				try{
					dialog.dismiss();
				}catch(IllegalArgumentException e){
					Log.e(TAG, "Error close dialog");
					e.printStackTrace();
				}
			}
		};
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Remove").setMessage(prompt).setCancelable(true)
				.setPositiveButton("Yes", clear_listener)
				.setNegativeButton("No", clear_listener)
				.show();
		dialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * MENU and SEARCH return true without reaching the base class, so both keys are swallowed. The
	 * first BACK press closes the screen with a reverse slide and returns false. Every other key
	 * goes to the base class.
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
