/*
 * Sets an activity's content view with one of two window headers. One is a custom title bar with
 * text and an icon that returns to the Evnolin activity; the other is no title at all. A null
 * title picks the bare window. Because requestWindowFeature runs inside, these methods must be
 * called before the activity sets its own content view.
 */
package com.evnolin.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnolin.android.Evnolin;
import com.evnolin.android.R;
import com.evnolin.android.login.Login;

public class EvnolinTitleBar
{
	public static void setTitleBar(final Activity activity, String titleText)
	{
		// This overload uses the platform layout android.R.layout.activity_list_item as the
		// content layout.
		setTitleBar(activity, android.R.layout.activity_list_item, titleText);
	}

	public static void removeTitleBar(final Activity activity, String titleText)
	{
		// The titleText argument is ignored. Passing null leads, through the String overload, to
		// the no-title branch with activity_list_item as the layout.
		setTitleBar(activity, null);
	}
	
	public static void removeTitleBar(final Activity activity, int layout)
	{
		setTitleBar(activity, layout, null);
	}

	public static void setTitleBar(final Activity activity, int layout, int titleText)
	{
		setTitleBar(activity, layout, activity.getString(titleText));
	}

	public static void setTitleBar(final Activity activity, int layout, String titleText)
	{
		if (titleText != null)
		{
			// Android requires requestWindowFeature before setContentView; calling it afterwards
			// throws.
			activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			activity.setContentView(layout);

			// The custom title layout is installed after the content view, and only then can
			// findViewById locate the title text and icon.
			activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
			TextView title = (TextView) activity.findViewById(R.id.titlebarText);
			ImageView icon = (ImageView) activity.findViewById(R.id.titlebarIcon);
			title.setText(titleText);

			icon.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(activity, Evnolin.class);
					// CLEAR_TOP returns to an existing Evnolin activity and finishes those above it
					// instead of stacking a new one.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Bundle bundle = new Bundle();
					// The Evnolin activity is told that login was already attempted.
					bundle.putBoolean(Login.LOGIN_ATTEMPTED, true);
					intent.putExtras(bundle);
					activity.startActivity(intent);
				}

			});
		}
		else
		{
			// Same order as above: the feature request comes first, then the content view.
			activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
			activity.setContentView(layout);
		}
	}
}
