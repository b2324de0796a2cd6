/*
 * Screen with two tabs over the same kind of feed, one adapter built with isLocal true and one
 * with false. A location retriever created in onCreate pushes each fix into both adapters, which
 * rebuild their feeds around it. The retriever is stopped in onDestroy and gets the first claim on
 * activity results.
 */
package com.evnolin.android.localscene;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.evnolin.android.R;
import com.evnolin.android.ui.tabmanagement.EvnolinTabActivity;
import com.evnolin.android.ui.tabmanagement.EvnolinTabPage;
import com.evnolin.android.utils.LocationRetriever;

public class LocalScene extends EvnolinTabActivity {
  private LocalSceneAdapter adapterLocal;
  private LocalSceneAdapter adapterAnywhere;
  private LocationRetriever mLocationRetriever;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The callback reads adapterLocal and adapterAnywhere, which only getTabs assigns, so no
    // location may be delivered before getTabs has run.
    mLocationRetriever = new LocationRetriever(this, new LocationRetriever.OnLocationRetrievedListener() {
      public void onLocationRetrieved(Location location) {
        adapterLocal.onLocationChanged(location.getLatitude(), location.getLongitude());
        adapterAnywhere.onLocationChanged(location.getLatitude(), location.getLongitude());
      }
    });
  }

  @Override
  protected int getLayoutId() {
    return R.layout.tab_page_no_header;
  }

  @Override
  protected boolean hasTabIcons() {
    return false;
  }

  @Override
  protected int getTitlebarTextId() {
    return R.string.title_local_scene;
  }

  @Override
  protected EvnolinTabPage[] getTabs() {
    adapterLocal = new LocalSceneAdapter(this, true);
    adapterAnywhere = new LocalSceneAdapter(this, false);
    return new EvnolinTabPage[] {
        new EvnolinTabPage(this, "Item", R.string.tab_local_local, 0, R.layout.page_profile,
            adapterLocal),
        new EvnolinTabPage(this, "Item", R.string.tab_local_anywhere, 0, R.layout.page_profile,
            adapterAnywhere) };
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mLocationRetriever.stop();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results the retriever reports as its own stop here; all others go to the tab activity as
    // usual.
    if (!mLocationRetriever.onActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }
}
