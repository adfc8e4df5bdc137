/*
 * Shows a list of named items, each marked selected or not, and lets a tap toggle that mark. Each
 * row reads the "name" and "selected" entries of its map in tabData. getView draws the label and
 * an add or delete icon, records the shown state per position in state, and attaches a click
 * listener. The listener flips "selected" in that same map, sends a tracking event, writes the
 * change to SettingsDB, and calls notifyDataSetChanged so getView redraws the row with the new
 * icon.
 */
package com.dorvivik.gamefront.walkthroughs.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvivik.gamefront.walkthroughs.R;
import com.dorvivik.gamefront.walkthroughs.SettingScreenActivity;
import com.dorvivik.gamefront.walkthroughs.helpers.SettingsDB;
import com.dorvivik.gamefront.walkthroughs.helpers.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

public class TabItemAdapter extends BaseAdapter {
	String TAG = "SettingScreenActivity";

	Context context;
	ArrayList<HashMap<String, Object>> tabData;
	@SuppressLint("UseSparseArrays")
	public HashMap<Integer, Boolean> state = new HashMap<Integer, Boolean>();

	SettingsDB SDBOper;

	int totalsecnums;

	String type;

	public TabItemAdapter(Context context,
			ArrayList<HashMap<String, Object>> browseData,
			String browsetype) {
		super();
		this.context = context;
		SDBOper = new SettingsDB(context);
		tabData = browseData;
		totalsecnums = SettingScreenActivity.totalnums;
		type = browsetype;
	}

	@Override
	public int getCount() {
		return tabData.size();
	}

	@Override
	public Object getItem(int position) {
		return tabData.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		LayoutInflater mInflater = LayoutInflater.from(context);
		if (convertView == null) {

			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.tabsetting_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.name_tab);
			holder.check = (ImageView) convertView.findViewById(R.id.selected);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String listname = (String) tabData.get(position)
				.get("name");
		// Only the part after the first ';' is shown, e.g. "12;Alpha" shows "Alpha" and "a;b;c"
		// shows "b;c"; a name with no ';' is shown whole.
		int index = listname.indexOf(";");
		if(index != -1)
			listname=listname.substring(index+1);

		holder.name.setText(listname);
		// The "selected" entry must hold a Boolean; a missing entry unboxes null and throws.
		boolean checked =  (Boolean) tabData.get(position).get("selected");

		if (checked) {
			holder.check.setImageResource(R.drawable.icon_delete);
		} else {
			holder.check.setImageResource(R.drawable.icon_add);
		}
		state.put(position, checked);

		convertView.setClickable(true);

		View.OnClickListener itemClickListener = new View.OnClickListener() {
			public void onClick(View v) {

				String nametep = (String)tabData.get(position).get("name");
				int index = nametep.indexOf(";");
				String trackname;
				if(index != -1)
					trackname=nametep.substring(index+1);
				else
					trackname = nametep;

				String tracktype;
				// Example: with type "gameId" and name "12;Alpha" the event label is "game_Alpha";
				// any other type is used as it is.
				if(type.equalsIgnoreCase("gameId"))
					tracktype = "game";
				else
					tracktype = type;

				if(state.get(position)){
					tabData.get(position).put("selected", false);
					Tracker.trackEvent("Personalize", "Remove Item", tracktype+ "_" + trackname);

					// The database is keyed by the full name including any prefix, not the shown
					// label, and it is opened and closed around each single write.
					SDBOper.open();
					SDBOper.del(nametep);
					SDBOper.close();

				}else{
					tabData.get(position).put("selected",true);
					Tracker.trackEvent("Personalize", "Add Item", tracktype+ "_" + trackname);

					SDBOper.open();
					SDBOper.insert(nametep, type);
					SDBOper.close();

				}
				// Redraws the list so getView reads the flipped flag, swaps the icon and refreshes
				// state before the next tap.
				notifyDataSetChanged();
			}
		};
		convertView.setOnClickListener(itemClickListener);

		return convertView;
	}

	public final class ViewHolder {

		public TextView name;
		public ImageView check;
	}



}
