/*
 * Provides a single list row on a spot profile with two buttons, one to post about the spot and
 * one to add or remove the spot from the member's favorites. The host adapter calls
 * setStartPosition so the row knows its absolute position, and the host calls getView to inflate
 * or recycle the layout and rebind both buttons. The favorite button sends the state it wants to
 * "Spots/MarkFavorite" and stores the Boolean the server returns in mIsFavorite. It is redrawn
 * from that field only when the request's dialog is dismissed.
 */
package com.evnolin.android.ui.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evnolin.android.R;
import com.evnolin.android.pojo.Spot;
import com.evnolin.android.ui.tabmanagement.EvnolinTabActivity;
import com.evnolin.android.utils.JsonRequest;

import org.codehaus.jackson.type.TypeReference;

public class SpotProfilePostButtonItem
{
	/**
	 * Both getItemViewType overloads return this value, so the host must not reuse it for another
	 * section.
	 */
	public final static int VIEW_TYPE = 19;

	private LayoutInflater mInflater;
	private Activity mActivity;
	/**
	 * Read once from the default shared preferences, and empty when no member id was stored.
	 */
	private String mMyMemberId;
	private Spot mSpot;
	/**
	 * Chooses which drawable and which request setupAddSpotButton installs, so it must be current
	 * before that method runs.
	 */
	private boolean mIsFavorite;

	public SpotProfilePostButtonItem(Activity activity, Spot spot, boolean isFavorite)
	{
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
		mSpot = spot;
		mIsFavorite = isFavorite;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		mMyMemberId = sp.getString(activity.getString(R.string.key_member_id), "");
	}

	public boolean isEmpty()
	{
		return false;
	}

	/**
	 * Listeners are set again on every bind, so a recycled view takes the state of this item
	 * rather than of the view's last use.
	 */
	private void fillView(View viewToFill)
	{
		Button postButton = (Button) viewToFill.findViewById(R.id.buttonPostSomething);
		postButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The dialog id is the enum's ordinal, so reordering DialogEnum changes which
				// dialog the activity is asked for.
				mActivity.showDialog(EvnolinTabActivity.DialogEnum.DIALOG_POST_SOMETHING_SPOT.ordinal());
			}
		});

		Button addSpot = (Button) viewToFill.findViewById(R.id.buttonAdd);
		setupAddSpotButton(addSpot);
	}

	private void spotButtonClicked(String message, final Button button, String memberId, String spotId, boolean isFavorite)
	{
		// The desired state is sent as the text "true" or "false".
		final String favorite = Boolean.toString(isFavorite);

		JsonRequest.makeRequest(mActivity, new TypeReference<Boolean>() {}, new JsonRequest.OnUploadCompleteListener()
		{
			@Override
			public void onUploadComplete(Object data)
			{
				// The server's answer replaces the local state instead of assuming the requested
				// toggle succeeded.
				mIsFavorite = ((Boolean) data).booleanValue();
			}

			@Override
			public void onDialogDismissed()
			{
				// The button is rebuilt from mIsFavorite only after the dialog closes, so if no
				// answer arrived it gets back the same look and action it had.
				setupAddSpotButton(button);
			}
		}, message, "Spots/MarkFavorite", "Member_ID", memberId, "Spot_ID", spotId, "isFavorite", favorite);
	}

	private void setupAddSpotButton(final Button button)
	{
		// For example, a favorite spot gets btn_myspot, and a click asks for false with the
		// removal message, while a non-favorite gets btn_addspot and asks for true.
		if (mIsFavorite)
		{
			button.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.btn_myspot));
			button.setOnClickListener(new Button.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Button b = (Button) v;
					spotButtonClicked("This spot has been removed from My Spots.", b, mMyMemberId, mSpot.Spot_ID, false);
				}
			});
		}
		else
		{
			button.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.btn_addspot));
			button.setOnClickListener(new Button.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Button b = (Button) v;
					spotButtonClicked("This spot has been added to My Spots.", b, mMyMemberId, mSpot.Spot_ID, true);
				}
			});
		}
	}

	public int getItemViewType()
	{
		return VIEW_TYPE;
	}

	public void refresh()
	{
	}

	/**
	 * Stays 0 until the host calls setStartPosition.
	 */
	private int mStartPosition;

	private int normalizePosition(int position)
	{
		return position - mStartPosition;
	}

	/**
	 * Only the upper bound is checked, so a position below the start also returns true, and hosts
	 * must ask sections in list order. With start 0, position 0 gives 0 < 1 and true, while
	 * position 1 gives false.
	 */
	public boolean contains(int position)
	{
		int normalizedPosition = normalizePosition(position);
		return (getCount() > normalizedPosition);
	}

	/*** Adapter methods ***/

	public int getItemViewType(int position)
	{
		return VIEW_TYPE;
	}

	public int getCount()
	{
		return 1;
	}

	public Object getItem(int position)
	{
		return null;
	}

	public long getItemId(int position)
	{
		return 0;
	}

	public int getViewTypeCount()
	{
		return 1;
	}

	/**
	 * A position outside this row returns convertView unchanged, which may be null.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (contains(position))
		{
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.listitem_post_add_buttons, parent, false);
			}

			fillView(convertView);
		}

		return convertView;
	}

	/**
	 * Returns the first position after this row, for example start 0 returns 1.
	 */
	public int setStartPosition(int position)
	{
		mStartPosition = position;
		return mStartPosition + getCount();
	}
}
