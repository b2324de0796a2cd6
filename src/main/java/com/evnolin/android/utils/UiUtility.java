/*
 * Builds the "post something" list dialogs. Each tap either starts a posting activity for a result
 * or hands off to a PhotoUploader. Every method returns the created dialog without showing it, so
 * the caller must call show. Request codes are ActivityResult ordinals, so the calling activity's
 * onActivityResult receives Session, Comment or Review results, and it must also pass photo
 * results on to the PhotoUploader.
 */
package com.evnolin.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evnolin.android.R;
import com.evnolin.android.pojo.GuidParameter;
import com.evnolin.android.sessions.PostOrRecordSession;
import com.evnolin.android.ui.activity.PostCommentActivity;
import com.evnolin.android.ui.activity.PostReviewActivity;
import com.evnolin.android.ui.tabmanagement.EvnolinTabActivity;
import com.evnolin.android.ui.tabmanagement.EvnolinTabActivity.ActivityResult;

public class UiUtility {
	
	public static Dialog getPostSomethingDialog(final Activity activity, final PhotoUploader photoUploader){
		// The items are session, update and photo. Each case number is a position in this array,
		// so reordering the array means reordering the cases.
		final CharSequence[] items = { activity.getString(R.string.menuPostSession), activity.getString(R.string.menuPostUpdate), activity.getString(R.string.menuPostPhoto) };

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.menuTitlePostSomething));
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item)
                {
                    case 0:
                        // Starts a session with no spot extras, unlike the spot variant below.
                        activity.startActivityForResult(new Intent(activity, PostOrRecordSession.class), EvnolinTabActivity.ActivityResult.Session.ordinal());
                        break;

                    case 1:
                    	// An update goes through PostCommentActivity with the stored member id (an
                    	// empty string when unset) as guid and GuidParameter.Member.
                    	SharedPreferences sharedPrefs2 = PreferenceManager.getDefaultSharedPreferences(activity);
        				Intent intent2 = new Intent(activity, PostCommentActivity.class);
        				intent2.putExtra("guid", sharedPrefs2.getString(activity.getString(R.string.key_member_id), ""));
        				intent2.putExtra("guid_parameter_type", GuidParameter.Member);
        				activity.startActivityForResult(intent2, ActivityResult.Comment.ordinal());
                        break;

                    case 2:
                    	// Hands off to the uploader, which shows its own gallery or camera choice
                    	// and receives the result through the activity.
                    	photoUploader.showPostPhotoOptions();
                        break;
                }
            }
        });
        return builder.create();
	}

	public static Dialog getPostSomethingSpotDialogBusiness(final Activity activity, final PhotoUploader photoUploader, final String spotId){
		// The items are photo, comment and review, with no session entry, so the indexes differ
		// from the other spot dialog.
		final CharSequence[] items = { activity.getString(R.string.menuPostPhoto), activity.getString(R.string.menuPostComment), activity.getString(R.string.menuPostReview) };

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.menuTitlePostSomething));
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item)
                {
	                case 0:
	                	photoUploader.showPostPhotoOptions();
	                    break;
	            	
                    case 1:
                    	// The comment targets the stored member id with GuidParameter.Member.
                    	// spotId is not passed for this item.
                    	SharedPreferences sharedPrefs2 = PreferenceManager.getDefaultSharedPreferences(activity);
        				Intent intent2 = new Intent(activity, PostCommentActivity.class);
        				intent2.putExtra("guid", sharedPrefs2.getString(activity.getString(R.string.key_member_id), ""));
        				intent2.putExtra("guid_parameter_type", GuidParameter.Member);
        				activity.startActivityForResult(intent2, ActivityResult.Comment.ordinal());
                        break;

                    case 2:
                        // The spot id goes in the extra named "member_id", with GuidParameter.Spot
                        // under "guid_parameter". Review intents use that key, while comment
                        // intents use "guid_parameter_type".
                        Intent intent = new Intent(activity, PostReviewActivity.class);
                        intent.putExtra("member_id", spotId);
                        intent.putExtra("guid_parameter", GuidParameter.Spot);
                        activity.startActivityForResult(intent, ActivityResult.Review.ordinal());
                        break;
                }
            }
        });
        return builder.create();
	}

	public static Dialog getPostSomethingSpotDialogNonBusiness(final Activity activity, final PhotoUploader photoUploader, final String spotId, final String spotName){
		// The items are session, photo, comment and review, so each case index is one higher than
		// in the dialog above.
		final CharSequence[] items = { activity.getString(R.string.menuPostSession), activity.getString(R.string.menuPostPhoto), activity.getString(R.string.menuPostComment), activity.getString(R.string.menuPostReview) };

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.menuTitlePostSomething));
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item)
                {
                    case 0:
                    	// Passes the spot's id and name so the session screen gets this spot.
                    	Intent intent1 = new Intent(activity, PostOrRecordSession.class);
    					intent1.putExtra("spot_guid", spotId);
    					intent1.putExtra("spot_name", spotName);
    					activity.startActivityForResult(intent1, ActivityResult.Session.ordinal());
                        break;

                    case 1:
                    	photoUploader.showPostPhotoOptions();
                        break;

                    case 2:
                    	SharedPreferences sharedPrefs2 = PreferenceManager.getDefaultSharedPreferences(activity);
        				Intent intent2 = new Intent(activity, PostCommentActivity.class);
        				intent2.putExtra("guid", sharedPrefs2.getString(activity.getString(R.string.key_member_id), ""));
        				intent2.putExtra("guid_parameter_type", GuidParameter.Member);
        				activity.startActivityForResult(intent2, ActivityResult.Comment.ordinal());
                        break;

                    case 3:
                        Intent intent = new Intent(activity, PostReviewActivity.class);
                        intent.putExtra("member_id", spotId);
                        intent.putExtra("guid_parameter", GuidParameter.Spot);
                        activity.startActivityForResult(intent, ActivityResult.Review.ordinal());
                        break;
                }
            }
        });
        return builder.create();
	}
	
	public static Dialog getBrandPostDialog(final Activity activity, final String brandId){
		// Both items use brandId as the target and GuidParameter.Member as the parameter type.
		final CharSequence[] items = { activity.getString(R.string.menuPostComment), activity.getString(R.string.menuPostReview) };

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.menuTitlePostSomething));
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item)
                {
                    case 0:
                        Intent intent = new Intent(activity, PostCommentActivity.class);
                        intent.putExtra("guid", brandId);
        				intent.putExtra("guid_parameter_type", GuidParameter.Member);
        				activity.startActivityForResult(intent, ActivityResult.Comment.ordinal());
                        break;

                    case 1:
                        Intent intent2 = new Intent(activity, PostReviewActivity.class);
                        intent2.putExtra("member_id", brandId);
                        intent2.putExtra("guid_parameter", GuidParameter.Member);
                        activity.startActivityForResult(intent2, ActivityResult.Review.ordinal());
                        break;
                }
            }
        });
        return builder.create();
	}
	
	public static Dialog getMemberPostDialog(final Activity activity, final String memberId){
		// A single item, so the only possible index is 0. It posts a comment to memberId.
		final CharSequence[] items = { activity.getString(R.string.menuPostComment) };

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.menuTitlePostSomething));
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item)
                {
                    case 0:
                        Intent intent = new Intent(activity, PostCommentActivity.class);
                        intent.putExtra("guid", memberId);
        				intent.putExtra("guid_parameter_type", GuidParameter.Member);
        				activity.startActivityForResult(intent, ActivityResult.Comment.ordinal());
                        break;
                }
            }
        });
        return builder.create();
	}
	
}
