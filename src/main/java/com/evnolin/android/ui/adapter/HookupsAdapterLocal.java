/*
 * Lists nearby promotions page by page, requesting "Hookups/GetHookups" with Filter "1" and the
 * device's latitude and longitude. A click records a tracking call for the promotion and then
 * opens HookupLocal with the promotion passed as an intent extra.
 */
package com.evnolin.android.ui.adapter;

import android.app.Activity;
import android.content.Intent;

import com.evnolin.android.paginator.Paginated;
import com.evnolin.android.pojo.Downloader;
import com.evnolin.android.pojo.PPC_Promotion;
import com.evnolin.android.pojo.ResultSet;
import com.evnolin.android.ui.activity.HookupLocal;
import com.evnolin.android.utils.JsonRequest;

import org.codehaus.jackson.type.TypeReference;

public class HookupsAdapterLocal extends HookupsBaseAdapter
{
	private final Activity mActivity;

	public HookupsAdapterLocal(Activity activity)
	{
		super(activity);
		mActivity = activity;
	}

	@Override
	public void onItemClick(int position, PPC_Promotion data)
	{
		// track the click on this promotion
		JsonRequest.trackClick(mActivity, data.PPC_Promotion_ID);

		Intent newIntent = new Intent(mActivity, HookupLocal.class);
		// The whole promotion object goes in the extra, so HookupLocal gets its data without
		// another download.
		newIntent.putExtra(HookupLocal.KEY_PPC_PROMOTION, data);
		mActivity.startActivity(newIntent);
	}

	@Override
	public Paginated<PPC_Promotion> downloadNextPage(int nextPageNumber) throws Exception
	{
		// This matches the online adapter's request except for Filter, which is "1" here and "2"
		// there.
		return Downloader.download(mContext, new TypeReference<ResultSet<PPC_Promotion>>() {}, "Hookups/GetHookups", nextPageNumber, 2, true, "Lat", Double.toString(getLatitude()),
				"Lon", Double.toString(getLongitude()), "Filter", "1");
	}
}
