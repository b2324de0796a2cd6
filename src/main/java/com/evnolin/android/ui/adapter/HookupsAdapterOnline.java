/*
 * Lists online promotions page by page from "Hookups/GetHookups" with Filter "2" and the device's
 * coordinates. A click opens a tracking web page for the promotion instead of an in-app screen.
 */
package com.evnolin.android.ui.adapter;

import android.app.Activity;

import com.evnolin.android.paginator.Paginated;
import com.evnolin.android.pojo.Downloader;
import com.evnolin.android.pojo.PPC_Promotion;
import com.evnolin.android.pojo.ResultSet;
import com.evnolin.android.utils.Utils;

import org.codehaus.jackson.type.TypeReference;

public class HookupsAdapterOnline extends HookupsBaseAdapter
{
	public HookupsAdapterOnline(Activity activity)
	{
		super(activity);
	}

	@Override
	public void onItemClick(int position, PPC_Promotion data)
	{
		// The promotion id is appended to the tracking path, for example id 42 ends the URL with
		// "/track/42".
		Utils.loadWebPage(mContext, null, "http://www.app.example/hookups/track/" + data.PPC_Promotion_ID);
	}

	@Override
	public Paginated<PPC_Promotion> downloadNextPage(int nextPageNumber) throws Exception
	{
		return Downloader.download(mContext, new TypeReference<ResultSet<PPC_Promotion>>() {}, "Hookups/GetHookups", nextPageNumber, 2, true, "Lat", Double.toString(getLatitude()),
				"Lon", Double.toString(getLongitude()), "Filter", "2");
	}
}
