/*
 * Lets the user type a comment and post it through JsonRequest.postComment for the item whose guid
 * and guid parameter arrive as intent extras. A completed upload reports RESULT_OK to the caller,
 * and the screen closes when the request dialog is dismissed.
 */
package com.evnolin.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evnolin.android.R;
import com.evnolin.android.pojo.GuidParameter;
import com.evnolin.android.utils.EvnolinTitleBar;
import com.evnolin.android.utils.JsonRequest;

public class PostCommentActivity extends Activity {
	public static final String KEY_GUID_PARAMETER_TYPE = "guid_parameter_type";	
	public static final String KEY_GUID = "guid";
	private String mGuid;
	private GuidParameter mGuidParameter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		EvnolinTitleBar.setTitleBar(this, R.layout.page_post_comment, "Post Comment");
        getGuid();
        final Button buttonPost = (Button)findViewById(R.id.buttonPost);
        final EditText editComment = (EditText)findViewById(R.id.editComment);
        // Set before any click, so leaving without a finished post reports cancellation to the
        // caller.
        setResult(RESULT_CANCELED);
        buttonPost.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				JsonRequest.postComment(PostCommentActivity.this, mGuidParameter, mGuid, editComment.getText().toString(), new JsonRequest.OnUploadCompleteListener() {
	  	    		public void onUploadComplete(Object result) {
						setResult(RESULT_OK);
            		}

					public void onDialogDismissed() {
						// The screen closes only on dialog dismissal; a result already set by
						// onUploadComplete goes back as RESULT_OK.
						finish();
					}
				});
			}
        });
    }
    
    private void getGuid() {
        final Intent intent = this.getIntent();
        if(intent != null) {
        	Bundle extras = intent.getExtras();
        	// Both fields are read only when the guid key is present; otherwise they stay null.
        	if(extras != null && extras.containsKey(KEY_GUID)) {
        		mGuid = extras.getString(KEY_GUID);
        		mGuidParameter = (GuidParameter) extras.getSerializable(KEY_GUID_PARAMETER_TYPE);
        	}
        }
    }
}
