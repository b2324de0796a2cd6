/*
 * Builds one list row for a member profile that holds a post button and a follow toggle, with the
 * count, view-type and view methods an adapter has. The constructor asks the server whether the
 * viewer follows the profile member and keeps the answer in mIsFollowing and mLoadedIsFollowing.
 * setupFollowButton reads those flags to show or hide the toggle and to pick its image and click
 * handler. It runs both when the row is drawn and when a request dialog closes, so whichever of
 * the two happens last sets up the button.
 */
package com.evnolin.android.ui.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evnolin.android.R;
import com.evnolin.android.ui.tabmanagement.EvnolinTabActivity;
import com.evnolin.android.utils.JsonRequest;

import org.codehaus.jackson.type.TypeReference;

public class ProfilePostButtonItem {
	public static final int VIEW_TYPE=19;
	private int mStartPosition;
	private LayoutInflater mInflater;
	private Activity mActivity;
	private String mProfileMemberId;
	private String mMyMemberId;
	/**
	 * Follow button of the most recently drawn row; it is null until fillView runs, and
	 * setupFollowButton skips a null button.
	 */
	private Button mFollowButton;
	private boolean mIsFollowing;
	/**
	 * Becomes true only after the IsFollowing lookup answers; until then the follow button stays
	 * hidden.
	 */
	private boolean mLoadedIsFollowing;

	public ProfilePostButtonItem(Activity activity, String profileMemberId, String myMemberId) {
		super();
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
		mProfileMemberId = profileMemberId;
		mMyMemberId = myMemberId;
		mIsFollowing = false;
		mLoadedIsFollowing = false;
		JsonRequest.makeRequest(
				mActivity,
				new TypeReference<Boolean>() { },
                new JsonRequest.OnUploadCompleteListener() {
                	public void onUploadComplete(Object result) {
                		// A failed lookup answers null; the state stays unknown and the button hidden.
                		if(result == null)
                			return;
                		mLoadedIsFollowing = true;
                		mIsFollowing = (Boolean)result;
                	}

					public void onDialogDismissed() {
						// If the row has not been drawn yet, mFollowButton is null and nothing
						// happens here; fillView applies the loaded state later.
						setupFollowButton(mFollowButton);
					}
                },
                null,
                "Members/IsFollowing",
                "Member_ID", mMyMemberId, "DestinationMember_Id", mProfileMemberId);
	}

	public boolean isEmpty() {
		return false;
	}
	
    private void fillView(View viewToFill) {
		Button postSomethingButton = (Button)viewToFill.findViewById(R.id.buttonPostSomething);
		postSomethingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog id is the ordinal of the member-post enum value, so its position in
				// that enum decides which dialog opens.
				mActivity.showDialog(EvnolinTabActivity.DialogEnum.DIALOG_MEMBER_POST.ordinal());
			}
		});
		mFollowButton = (Button)viewToFill.findViewById(R.id.buttonFollow);
		setupFollowButton(mFollowButton);
    }

    private void setupFollowButton(Button followButton) {
    	if(followButton != null) {
	    	// Hidden on the viewer's own profile and while the follow state is unknown.
	    	if(!mMyMemberId.equals(mProfileMemberId) && mLoadedIsFollowing) {
	    		followButton.setVisibility(View.VISIBLE);
		    	if(mIsFollowing)
		    	{
		    		Drawable followingButtonDrawable = mActivity.getResources().getDrawable(R.drawable.btn_following);
		    		followButton.setBackgroundDrawable(followingButtonDrawable);
		    		followButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
			    			Button b = (Button) v;
			    			followClicked("You are no longer now following this member.", b, mMyMemberId, mProfileMemberId);
						}
		    		});
		    	}
		    	else
		    	{
		    		Drawable followButtonDrawable = mActivity.getResources().getDrawable(R.drawable.btn_follow);
		    		followButton.setBackgroundDrawable(followButtonDrawable);
		    		followButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
			    			Button b = (Button) v;
			    			followClicked("You are now following this member.", b, mMyMemberId, mProfileMemberId);
						}
		    		});
		    	}
	    	} else {
	    		followButton.setVisibility(View.GONE);
	    	}
    	}
    }

    /**
     * Follows or unfollows by the current state. mIsFollowing flips only when the server returns
     * true. The button is redrawn after the request dialog closes, so it shows the new state and
     * click handler.
     */
    void followClicked(String message, Button b, String followerMemberId, String followeeMemberId)
    {
    	// The endpoint comes from the state at click time: while following, a click unfollows, and
    	// otherwise it follows.
    	JsonRequest.makeRequest(
				mActivity,
				new TypeReference<Boolean>() { },
                new JsonRequest.OnUploadCompleteListener() {
                	public void onUploadComplete(Object result) {
                		// A failed request answers null and changes nothing.
                		if(Boolean.TRUE.equals(result))
                			mIsFollowing = !mIsFollowing;
                	}

					public void onDialogDismissed() {
						setupFollowButton(b);
					}
                },
                message,
                mIsFollowing ? "Members/UnFollowMember" : "Members/FollowMember",
                "Member_ID", followerMemberId, "DestinationMember_Id", followeeMemberId);
    }

	public int getItemViewType() {
		return VIEW_TYPE;
	}
	
	public void refresh() { }

	private int normalizePosition(int position) {
		return position-mStartPosition;
	}
	public boolean contains(int position) {
		int val = normalizePosition(position);
		return getCount() > val;
	}

	public int getItemViewType(int position) {
		return VIEW_TYPE;
	}

	public int getCount() {
		// The row is always present, so setStartPosition always moves the next position on by one.
		return 1;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Outside this row the given view is returned unchanged.
		if(contains(position)) {
	        if (convertView == null)
	            convertView = mInflater.inflate(R.layout.listitem_post_button, parent, false);
    		fillView(convertView);
		}
        return convertView;
    }
    
    public int setStartPosition(int startPosition) {
    	mStartPosition = startPosition;
    	return mStartPosition + getCount();
    }
}
