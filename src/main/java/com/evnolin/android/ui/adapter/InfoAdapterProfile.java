/*
 * Shows a fixed four-row menu on a member profile, each row a label followed by one of the
 * member's counts (spots, sessions, photos, brand connections). Rows stay blank until setMember
 * supplies a member and redraws the list. Tapping row n selects tab n + 1 of the given TabHost.
 */
package com.evnolin.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.evnolin.android.R;
import com.evnolin.android.pojo.Member;

public class InfoAdapterProfile extends BaseAdapter implements AdapterView.OnItemClickListener
{
	/**
	 * Row indices, which also set the tab a click selects: spots 1, sessions 2, photos 3, brands
	 * 4.
	 */
	private static final int ITEM_SPOTS = 0;
	private static final int ITEM_SESSIONS = 1;
	private static final int ITEM_PHOTOS = 2;
	private static final int ITEM_BRANDS = 3;

	private LayoutInflater mInflater;
	private final TabHost mTabHost;

	private Member mMember;

	public InfoAdapterProfile(Context context, TabHost tabHost)
	{
		mInflater = LayoutInflater.from(context);

		mTabHost = tabHost;
	}

	@Override
	public int getCount()
	{
		return 4;
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.listitem_profile_mainpage, parent, false);
		}

		TextView textView = (TextView)convertView.findViewById(R.id.profile_pagename);
		String text = "";

		// With no member, the text is not set, so a recycled row keeps its earlier text.
		if (mMember != null)
		{
			switch (position)
			{
				case ITEM_PHOTOS:
					// Here the label comes first, for example TotalPhotos 12 gives "Photos 12".
					text = "Photos " + mMember.TotalPhotos;
					break;

				case ITEM_SESSIONS:
					text = "Sessions " + mMember.TotalSessions;
					break;

				case ITEM_SPOTS:
					text = "Spots " + mMember.TotalSpots;
					break;

				case ITEM_BRANDS:
					text = "Brands " + mMember.TotalBrandConnections;
					break;
			}

			textView.setText(text);
		}


		return convertView;
	}

	public void setMember(Member member)
	{
		mMember = member;
		// Notifying makes the list rebind all four rows with the new counts.
		notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Tab 0 is never selected from here, and the brands row (3) selects tab 4.
		mTabHost.setCurrentTab(position + 1);
	}
}
