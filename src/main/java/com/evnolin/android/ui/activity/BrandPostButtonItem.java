/*
 * A one-row list item shows a post button and a follow toggle for a single brand member. The
 * constructor makes two blocking downloads. The first fetches the brand; the second asks whether
 * the signed-in member already follows it, and its answer seeds mIsFollowing. fillView wires both
 * buttons. The follow and unfollow requests go through JsonRequest: they store the server's answer
 * in mIsFollowing, refresh the owning adapter, and redraw the button once the request's dialog is
 * dismissed. setStartPosition records where the row sits in a combined list, and contains and
 * getView use that offset to recognise the row.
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
import com.evnolin.android.pojo.Downloader;
import com.evnolin.android.pojo.Member;
import com.evnolin.android.ui.adapter.RefreshableBaseAdapter;
import com.evnolin.android.ui.tabmanagement.EvnolinTabActivity;
import com.evnolin.android.utils.JsonRequest;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.type.TypeReference;

public class BrandPostButtonItem {
    private RefreshableBaseAdapter mAdapter;
    private LayoutInflater mInflater;
    private int mStartPosition;
    private Member mBrand;
    private String mBrandId;
    private boolean mIsFollowing;
    private String mMyMemberId;
    private Activity mActivity;
    
    /**
     * Both getItemViewType overloads return this constant whatever the position.
     */
    public static final int VIEW_TYPE = 19;
    
    public BrandPostButtonItem(Activity activity, RefreshableBaseAdapter adapter, String brandId) {
        mActivity = activity;
        // If no member id is stored, this is an empty string, and it is sent as-is with every
        // follow and unfollow request.
        mMyMemberId = PreferenceManager.getDefaultSharedPreferences(
                        mActivity).getString(mActivity.getString(R.string.key_member_id), "");
        mAdapter = adapter;
        mBrandId = brandId;
        mInflater = LayoutInflater.from(activity);

        // Any of the three download failures leaves mBrand null, which skips the follow check
        // below, so mIsFollowing keeps its default of false.
        try {
            mBrand = Downloader.download(mActivity, new TypeReference<Member>(){}, "Members/GetMember", 
                    new String[]{"Member_ID", brandId});
        } catch (JsonParseException e1) {
            mBrand = null;
        } catch (JsonMappingException e1) {
            mBrand = null;
        } catch (IOException e1) {
            mBrand = null;
        }
        
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        String memberId = preferences.getString(
                mActivity.getString(R.string.key_member_id), "");
        // The follow check sends the downloaded brand's Member_ID, while follow and unfollow send
        // the brandId passed to the constructor.
        if (mBrand != null) {
            try {
                mIsFollowing = Downloader.download(mActivity, new TypeReference<Boolean>() {}, "Members/IsFollowing",
                        new String[] {"Member_ID", memberId, 
                        "DestinationMember_ID", mBrand.Member_ID});
            } catch (JsonParseException e) {
                mIsFollowing = false;
            } catch (JsonMappingException e) {
                mIsFollowing = false;
            } catch (IOException e) {
                mIsFollowing = false;
            }
        }
    }

    /**
     * The row is never reported empty, and getCount fixes it at one item.
     */
    public boolean isEmpty() {
        return false;
    }
    
    private View.OnClickListener mFollow = new View.OnClickListener() {
        public void onClick(View v) {
            Button b = (Button) v;
            follow(b);
        }
    };
    
    private View.OnClickListener mStopFollowing = new View.OnClickListener() {
        public void onClick(View v) {
            Button b = (Button) v;
            unfollow(b);
        }
    };
    
    /**
     * The current flag picks both the drawable and the click handler, so one button alternates
     * between following and unfollowing. For example, once follow gets true back, dismissing the
     * dialog sets the insider drawable and the mStopFollowing listener.
     */
    private void resetFollowButton(Button b) {
        if (mIsFollowing) {
            setAlreadyFollowing(b);
            b.setOnClickListener(mStopFollowing);
        } else {
            setFollow(b);
            b.setOnClickListener(mFollow);
        }
    }
    
    /**
     * Sends FollowMember with this member's id and the brand id, passing along the text for the
     * request's message.
     */
    private void follow(final Button b) {
        JsonRequest.makeRequest(mActivity, new TypeReference<Boolean>(){}, 
                new JsonRequest.OnUploadCompleteListener() {
                    public void onUploadComplete(Object data) {
                        // The server's answer becomes the new state; a failed request (null) keeps
                        // the old one. The button itself is redrawn only when the confirmation
                        // dialog is dismissed.
                        if (data != null)
                            mIsFollowing = (Boolean) data;
                        mAdapter.refresh();
                    }

                    public void onDialogDismissed() {
                        resetFollowButton(b);
                    }
        }, "You are now an Insider", "Members/FollowMember", 
                "Member_ID", mMyMemberId, "DestinationMember_ID", 
                mBrandId);
    }
    
    /**
     * Mirrors follow, except that it calls UnFollowMember and inverts the server's answer.
     */
    private void unfollow(final Button b) {
        JsonRequest.makeRequest(mActivity, new TypeReference<Boolean>(){}, 
                new JsonRequest.OnUploadCompleteListener() {
            public void onUploadComplete(Object data) {
                // A true answer means the unfollow went through, so the stored flag is its
                // negation; a failed request (null) keeps the old state.
                if (data != null)
                    mIsFollowing = !(Boolean) data;
                mAdapter.refresh();
            }

            public void onDialogDismissed() {
                resetFollowButton(b);
            }
        }, "You are no longer an Insider", "Members/UnFollowMember", 
        "Member_ID", mMyMemberId, "DestinationMember_ID", mBrandId);
    }

    /**
     * getView calls this on every pass, recycled views included, so the listeners and the button
     * state are set again each time.
     */
    private void fillView(View viewToFill) {
        Button postButton = (Button) viewToFill.findViewById(R.id.buttonPostSomething);
        postButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mActivity.showDialog(EvnolinTabActivity.DialogEnum.DIALOG_BRAND_POST.ordinal());
            }
        });
        final Button b = (Button) viewToFill.findViewById(R.id.buttonFollow);
        resetFollowButton(b);

    }
    
    private void setAlreadyFollowing(Button btn) {
        btn.setBackgroundDrawable(mActivity.getResources()
                .getDrawable(R.drawable.btn_insider));
    }

    private void setFollow(Button btn) {
        btn.setBackgroundDrawable(mActivity.getResources()
                .getDrawable(R.drawable.btn_becomeinsider));
    }

    public int getViewTypeCount() {
        return 1;
    }
    
    public void refresh() {
        //noop
    }
    
    public int getItemViewType() {
        return VIEW_TYPE;
    }

    public int getItemViewType(int position) {
        return VIEW_TYPE;
    }
    
    private int normalizePosition(int position) {
        return position - mStartPosition;
    }

    /**
     * The position is measured from the start offset. With start 5, position 5 normalises to 0,
     * and 0 < 1 is true; position 6 gives 1, which is false.
     */
    public boolean contains(int position) {
        int normalizedPosition = normalizePosition(position);
        return getCount() > normalizedPosition;
    }

    public int getCount() {
        return 1;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * A position this row does not hold gets convertView back untouched, possibly null.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (contains(position)) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.listitem_post_insider_buttons, parent, false);
            }
            fillView(convertView);
        }

        return convertView;
    }

    /**
     * Returns the first position after this row; a start of 5 returns 6.
     */
    public int setStartPosition(int position) {
        mStartPosition = position;
        return mStartPosition + getCount();
    }
}
