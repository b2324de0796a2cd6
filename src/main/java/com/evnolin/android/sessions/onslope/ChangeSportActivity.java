/*
 * Shows one large button for each entry of the sports string array, and tapping a button opens
 * NewLapAndSkiActivity with that entry in the "sport" extra.
 */
package com.evnolin.android.sessions.onslope;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evnolin.android.R;

public class ChangeSportActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_changesport);
		
		setTitle(getResources().getString(R.string.change_sport_activity_title_bar));
		
		//add sports as buttons
		LinearLayout layout = (LinearLayout)findViewById(R.id.linear_layout);

		String[] sports = getResources().getStringArray(R.array.sports_array);
		
		for (int i = 0; i < sports.length; i++) {
			Button btn = new Button(this);
			btn.setText(sports[i]);
			btn.setTextSize(36); //TODO: change to relative size?
			btn.setHeight(100);
			layout.addView( btn );
			// The entry is copied into a final local so that each anonymous listener keeps its own
			// sport; the loop index changes on every pass and cannot be captured by the listener.
			final String currentSport = sports[i];
			//OnClick for choosing a sport from the list
			btn.setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(ChangeSportActivity.this,
							NewLapAndSkiActivity.class);
					intent.putExtra("sport", currentSport);
					startActivity( intent );
				}
			});
		}

	}

}
