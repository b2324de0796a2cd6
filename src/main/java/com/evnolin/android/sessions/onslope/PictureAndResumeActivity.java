/*
 * Offers two actions: launching the camera app for a still image, or resuming the flow the user
 * came from. The caller must put a SRC_ACTIVITY extra in the intent. Its value decides whether
 * resume starts ChronoAndEndActivity or brings NewLapAndSkiActivity forward.
 */
package com.evnolin.android.sessions.onslope;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;

import com.evnolin.android.R;

public class PictureAndResumeActivity extends Activity {
	private static final int CAMERA_ACTIVITY_RESULT = 0;
    private String srcActivityName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requires launch extras; if the intent carries none, getExtras returns null and this line
		// throws.
		srcActivityName = getIntent().getExtras().getString("SRC_ACTIVITY");

		setContentView(R.layout.page_picture_resume);
		ImageButton pictureButton = (ImageButton) findViewById(R.id.picture);
		pictureButton.setOnClickListener(mTakePictureListener);
		ImageButton resumeButton = (ImageButton) findViewById(R.id.resume);
		resumeButton.setOnClickListener(mResumeListener);

	}

	View.OnClickListener mTakePictureListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent imageCaptureIntent = new Intent(
					MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);

			imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
			startActivityForResult(imageCaptureIntent, CAMERA_ACTIVITY_RESULT);
		}
	};
	View.OnClickListener mResumeListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Call intent for proper launcher
			if(srcActivityName.equals(ChronoAndEndActivity.class.getSimpleName())){
				startActivity(new Intent(PictureAndResumeActivity.this ,
						ChronoAndEndActivity.class));
			} else {
				startActivity(new Intent(PictureAndResumeActivity.this,
						NewLapAndSkiActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
			
		}
	};
}
