/*
 * Posts a star rating with written text through JsonRequest.postReview for the item named by the
 * guid and guid-parameter extras. A completed upload sets RESULT_OK, and the screen closes once
 * the request dialog is dismissed, so the result is set by the time it ends if the upload finished
 * first.
 */
package com.evnolin.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.evnolin.android.R;
import com.evnolin.android.pojo.GuidParameter;
import com.evnolin.android.utils.EvnolinTitleBar;
import com.evnolin.android.utils.JsonRequest;

public class PostReviewActivity extends Activity {
    public static final String KEY_GUID = "member_id";
    public static final String KEY_GUID_PARAMETER = "guid_parameter";
	private String mGuid;
	private GuidParameter mGuidParamType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		EvnolinTitleBar.setTitleBar(this, R.layout.page_post_review, "Rate & Review");
        getGuid();
        
        final RatingBar ratingBar = (RatingBar)findViewById(R.id.ratingBar);
        final Button buttonPost = (Button)findViewById(R.id.buttonPost);
        final EditText editComment = (EditText)findViewById(R.id.editComment);
        
        buttonPost.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The cast to int drops any fraction of the rating, so 3.5 stars are sent as 3.
				// The guid parameter goes out as its parameter string.
				JsonRequest.postReview(PostReviewActivity.this, (int)ratingBar.getRating(), mGuidParamType.getParamString(), mGuid, editComment.getText().toString(), new JsonRequest.OnUploadCompleteListener() {
	  	    		public void onUploadComplete(Object result) {
						setResult(RESULT_OK);
            		}

					public void onDialogDismissed() {
						// Closing waits for the dialog, not the upload callback.
						finish();
					}
				});
			}
        });
    }
    
    private void getGuid() {
    	Intent intent = getIntent();
    	if(intent != null) {
    		Bundle extras = intent.getExtras();
    		// Both values come straight from the extras; a missing key leaves its field null.
    		mGuid = extras.getString(KEY_GUID);
    		mGuidParamType = (GuidParameter) extras.getSerializable(KEY_GUID_PARAMETER);
    	}
    }
}
