/*
 * Adapts the drawer's NavDrawerItem list to ListView rows, each inflated from drawer_list_item and
 * filled with the icon and title at its position.
 */
package com.alvenex.pocketbounty;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/** The drawer's rows: an icon and a title each. */
public class NavDrawerListAdapter extends BaseAdapter {
	private final Context context;
	/**
	 * Keeps the reference MainActivity passed in, so any change to that list appears here as well.
	 */
	private final ArrayList<NavDrawerItem> navDrawerItems;

	public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
		this.context = context;
		this.navDrawerItems = navDrawerItems;
	}

	@Override
	public int getCount() {
		return navDrawerItems.size();
	}

	@Override
	public Object getItem(int position) {
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id that the drawer's click listener receives.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates only when ListView has no recycled row to offer; both views are set on every
		// call, so a reused row never keeps the previous item's icon or title.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.drawer_list_item, parent, false);
		}
		NavDrawerItem item = navDrawerItems.get(position);
		((ImageView) convertView.findViewById(R.id.icon)).setImageResource(item.getIcon());
		((TextView) convertView.findViewById(R.id.item_title)).setText(item.getTitle());
		return convertView;
	}
}
