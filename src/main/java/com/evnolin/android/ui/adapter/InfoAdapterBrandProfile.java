/*
 * Shows a fixed four-row menu on a brand profile, each row a count from the Member (updates,
 * reviews, photos, followers) followed by a label. Rows stay blank until setMember supplies a
 * member and redraws the list. Tapping row n selects tab n + 1 of the given TabHost.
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

public class InfoAdapterBrandProfile extends BaseAdapter implements AdapterView.OnItemClickListener
{
	/**
	 * Row indices, which also set the tab a click selects: updates 1, ratings 2, photos 3, members
	 * 4.
	 */
	private static final int ITEM_UPDATES = 0;
	private static final int ITEM_RATINGS = 1;
	private static final int ITEM_PHOTOS = 2;
	private static final int ITEM_MEMBERS = 3;

	private LayoutInflater mInflater;
	private final TabHost mTabHost;

	private Member mMember;

	public InfoAdapterBrandProfile(Context context, TabHost tabHost)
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

		// With no member, the text is not set, so a recycled row keeps whatever text it showed
		// before.
		if (mMember != null)
		{
			switch (position)
			{
				case ITEM_PHOTOS:
					// For example, TotalPhotos 12 gives "12 Photos".
					text = mMember.TotalPhotos + " Photos";
					break;

				case ITEM_RATINGS:
					text = mMember.TotalRating + " Reviews";
					break;

				case ITEM_UPDATES:
					text = mMember.TotalUpdates + " Updates";
					break;

				case ITEM_MEMBERS:
					text = mMember.TotalFollowers + " Members";
					break;
			}

			textView.setText(text);
		}

		return convertView;
	}

	public void setMember(Member member)
	{
		mMember = member;
		// Notifying makes the list rebind every row with the new counts.
		notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Tab 0 is never selected from here, and the photos row (2) selects tab 3.
		mTabHost.setCurrentTab(position + 1);
	}
}
