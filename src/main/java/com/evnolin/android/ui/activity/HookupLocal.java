/*
 * Shows a promotion passed in the launching intent and details of the business spot behind it.
 * onCreate reads the promotion first, because both later steps dereference mPromotion.
 * downloadBusinessData then starts a HeaderDownloadTask whose result fills the spot's address,
 * rating, review count, description, name and a directions button. populateUI fills the
 * promotion's own title, discount, photos and description, and makes the business layout open that
 * spot's profile.
 */
package com.evnolin.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evnolin.android.R;
import com.evnolin.android.images.UriHookupsPhotos;
import com.evnolin.android.pojo.Downloader;
import com.evnolin.android.pojo.PPC_Promotion;
import com.evnolin.android.pojo.Spot;
import com.evnolin.android.ui.tabactivities.SpotProfile;
import com.evnolin.android.ui.tabmanagement.HeaderDownloadTask;
import com.evnolin.android.ui.tabmanagement.EvnolinActivity;
import com.evnolin.android.utils.Utils;

import org.codehaus.jackson.type.TypeReference;

public class HookupLocal extends EvnolinActivity {
    
    /**
     * Extra key under which the launching intent carries the serialized promotion;
     * getPpc_Promotion reads it.
     */
    public static final String KEY_PPC_PROMOTION = "ppc_promotion";
    private static final String TAG = HookupLocal.class.getSimpleName();
    
    /**
     * Stays null unless the intent carries KEY_PPC_PROMOTION, so that extra is a precondition for
     * onCreate.
     */
    private PPC_Promotion mPromotion;
    
    
    
    @Override
    public String getTitleText() {
        return "Nearby Hookup";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must run before the next two calls, which both read mPromotion.
        getPpc_Promotion();
        downloadBusinessData();
        
        
        populateUI();
    }

    private void downloadBusinessData() {
        
        
        
        final HeaderDownloadTask<Spot> spotDownload = new HeaderDownloadTask<Spot>(){
            @Override
            protected Spot downloadHeaderData() throws Exception {
                
                
                // Fetches the spot whose Spot_ID is the promotion's business spot id.
                return Downloader.download(HookupLocal.this, new TypeReference<Spot>(){}, "Spots/GetSpot", 3, "Spot_ID", mPromotion.getBusinessSpotId());
            }
            
            @Override
            protected void onHeaderDataDownloaded(final Spot spot) {
                // fill in the bottom portion of UI which displays the spot's info
                TextView textGetTheHookup = (TextView) HookupLocal.this.findViewById(R.id.textGetTheHookup);
                RatingBar ratingBar = (RatingBar) HookupLocal.this.findViewById(R.id.ratingBar);
                TextView textNumReviews = (TextView) HookupLocal.this.findViewById(R.id.textNumReviews);
                TextView textBusinessDescription = (TextView) HookupLocal.this.findViewById(R.id.textBusinessDescription);
                TextView textBusinessName = (TextView) HookupLocal.this.findViewById(R.id.textBusinessName);
                View buttonDirections = HookupLocal.this.findViewById(R.id.buttonDirections);
                
                
                // The listener captures the downloaded spot, so directions always use that spot's
                // Lat and Lon.
                buttonDirections.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        Utils.getDirectionsTo(HookupLocal.this, spot.Lat, spot.Lon);
                    }});

                
                
                textGetTheHookup.setText(spot.FormattedAddress);
                ratingBar.setRating(spot.AverageReviewsRating);
                // For example, a TotalReviews of 12 gives "12 Reviews".
                textNumReviews.setText(new StringBuilder().append(spot.totalActivity.TotalReviews).append(" Reviews").toString());
                textBusinessDescription.setText(spot.Description);
                textBusinessName.setText(spot.Name);
            }
            
        };
        spotDownload.execute();
    }

    private void populateUI() {
        setTitlebarText(mPromotion.Title);


        TextView textTitle = (TextView)findViewById(R.id.textTitle);
        TextView textDiscount = (TextView)findViewById(R.id.textDiscount);
        ImageView imageHookup = (ImageView)findViewById(R.id.imageHookup);
        ImageView imageBusiness = (ImageView)findViewById(R.id.imageBusiness);
        View layoutBusiness = findViewById(R.id.layoutBusiness);
        
        // Opens the spot profile by the promotion's business spot id, so it works without waiting
        // for the spot download.
        layoutBusiness.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent  = new Intent(HookupLocal.this, SpotProfile.class);
                intent.putExtra(SpotProfile.KEY_SPOT_ID, mPromotion.getBusinessSpotId());
                startActivity(intent);
                
            }
        });
        
        TextView textAboutTheHookup = (TextView)findViewById(R.id.textAboutTheHookup);
        
        textTitle.setText(mPromotion.Name);
        String discountText;
        // A type of 0 means a percentage: EstimatedSavings 20 gives "20% OFF", while any other
        // type with the same value gives "$20 VALUE".
        if (mPromotion.EstimatedSavingsType == 0){
            discountText = new StringBuilder().append(mPromotion.EstimatedSavings).append("% OFF").toString();
        }
        else{
            discountText = "$" + mPromotion.EstimatedSavings + " VALUE";
        }
        textDiscount.setText(discountText);
        
        UriHookupsPhotos uriBuilder = new UriHookupsPhotos(this);
        // The promotion photo is addressed by the promotion id turned into a string. The business
        // image comes from the spot's headshot-size URL.
        mImageDownloader.download(uriBuilder.getFullSized(Integer.toString(mPromotion.PPC_Promotion_ID)), imageHookup);
        textAboutTheHookup.setText(mPromotion.Description);
        mImageDownloader.download(Utils.getSpotUrl(this, mPromotion.getBusinessSpotId(), R.string.size_headshot), imageBusiness);
    }

    @Override
    public int getLayoutId() {
        return R.layout.page_hookup_local;
    }
    
    /**
     * Leaves mPromotion unchanged when the intent, its extras or the key is missing.
     */
    private void getPpc_Promotion(){
        Intent intent = getIntent();
        if(intent != null){
            Bundle extras = intent.getExtras();
            if (extras != null){
                if (extras.containsKey(KEY_PPC_PROMOTION)){
                    mPromotion = (PPC_Promotion)extras.getSerializable(KEY_PPC_PROMOTION);
                    Log.d(TAG, "got promotion: " + mPromotion);
                }
            }
        }
    }
}
