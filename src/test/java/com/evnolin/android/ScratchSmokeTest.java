package com.evnolin.android;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.evnolin.android.ui.tabactivities.SpotProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchSmokeTest {
	@Test
	public void opens() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SpotProfile.class).putExtra("spot_id", "spot-101");
		final SpotProfile a = Robolectric.buildActivity(SpotProfile.class, i).setup().get();
		Phone.waitFor(() -> ((TextView) a.findViewById(R.id.profile_username)).getText().length() > 0);
		Phone.printTexts(a.getWindow().getDecorView(), "H ");
		for (int t = 0; t < 1; t++) {
			a.getTabHost().setCurrentTab(t);
			View page = a.getTabHost().getCurrentView();
			final AbsListView lv = (AbsListView) page.findViewById(android.R.id.list);
			Thread.sleep(500);
			Phone.waitFor(() -> true);
			System.out.println("TAB " + t + " count " + lv.getAdapter().getCount());
			for (int k = 0; k < lv.getAdapter().getCount(); k++) {
				View row = lv.getAdapter().getView(k, null, lv);
				if (row != null) Phone.printTexts(row, "  row" + k + " ");
			}
			Phone.printTexts(page, "  page ");
		}
	}
}
