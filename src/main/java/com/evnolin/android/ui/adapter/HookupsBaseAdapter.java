/*
 * Shared base for the two promotion lists: a PaginatedAdapter with the listitem_promotion layout
 * that fills each row with the title, name, discount label and thumbnail. Subclasses supply the
 * click action and the page download. needsGps returns true, and subclasses read getLatitude and
 * getLongitude when building requests.
 */
package com.evnolin.android.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnolin.android.EvnolinApplication;
import com.evnolin.android.R;
import com.evnolin.android.images.UriHookupsPhotos;
import com.evnolin.android.paginator.PaginatedAdapter;
import com.evnolin.android.pojo.PPC_Promotion;
import com.evnolin.android.utils.CachedImageDownloader;

public abstract class HookupsBaseAdapter extends PaginatedAdapter<PPC_Promotion>
{
	protected final Activity mContext;

	public HookupsBaseAdapter(Activity activity)
	{
		super(activity, R.layout.listitem_promotion);
		mContext = activity;
		// The cast requires the activity's application to be an EvnolinApplication.
		EvnolinApplication app = (EvnolinApplication) activity.getApplication();
		// The cast requires the activity's application to be a EvnolinApplication.
		mImageDownloader = app.getImageDownloader();
	}

	/**
	 * Assigned in the constructor from the application, so every row uses one shared downloader.
	 */
	protected final CachedImageDownloader mImageDownloader;

	@Override
	public View setMainView(int position, View inflatedView, ViewGroup parent, PPC_Promotion data)
	{
		ImageView image = (ImageView) inflatedView.findViewById(R.id.icon);

		TextView textTitle = (TextView) inflatedView.findViewById(R.id.title);
		TextView textBody = (TextView) inflatedView.findViewById(R.id.body);
		TextView textDiscount = (TextView) inflatedView.findViewById(R.id.textDiscount);

		textTitle.setText(data.Title);
		textBody.setText(data.Name);

		String discountText = "";
		// Type 0 means a percentage, so 15 gives "15% OFF", and any other type gives "$15 VALUE".
		if (data.EstimatedSavingsType == 0)
		{
			discountText = String.valueOf(data.EstimatedSavings) + "% OFF";
		}
		else
		{
			discountText = "$" + data.EstimatedSavings + " VALUE";
		}

		textDiscount.setText(discountText);

		final UriHookupsPhotos uriBuilder = new UriHookupsPhotos(mContext);
		// The thumbnail URL is built from the promotion id and handed to the cached downloader
		// together with the target ImageView.
		String photoUrl = uriBuilder.getThumb(Integer.toString(data.PPC_Promotion_ID));
		mImageDownloader.download(photoUrl, image);

		return inflatedView;
	}

	@Override
	protected boolean needsGps()
	{
		return true;
	}
}
