/*
 * Binds review rows for a paginated list. Each row shows the review's comment and rating, the
 * poster's label in bold highlight colour, an optional posting time and the poster's headshot
 * thumbnail. The class is abstract, so it is used through subclasses, and tapping a row does
 * nothing.
 */
package com.evnolin.android.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evnolin.android.EvnolinApplication;
import com.evnolin.android.R;
import com.evnolin.android.images.UriHeadshotPhotos;
import com.evnolin.android.paginator.PaginatedAdapter;
import com.evnolin.android.pojo.Review;
import com.evnolin.android.utils.CachedImageDownloader;
import com.evnolin.android.utils.DateFormatter;

/**
 * @see {@link PaginatedAdapter}
 *
 */
public abstract class ReviewsAdapter extends PaginatedAdapter<Review> {

    private final Context mContext;
    private final CachedImageDownloader mImageDownloader;
    
    
    public ReviewsAdapter(Activity activity) {
        // Both the base adapter and mContext get the application context rather than the activity.
        super(activity.getApplicationContext(), R.layout.listitem_review);
        mContext = activity.getApplicationContext();
        // The cast requires the app's Application to be a EvnolinApplication.
        EvnolinApplication app = (EvnolinApplication) activity.getApplication();
        // Image loading uses the downloader obtained from the application instance.
        mImageDownloader = app.getImageDownloader();
    }
    
    

    @Override
    public void onItemClick(int position, Review data) {
        // nop
    }
    

    @Override
    public View setMainView(final int position, final View inflatedView, 
                            final ViewGroup parent, final Review data) {
        
        final TextView textUserName = (TextView)inflatedView.findViewById(R.id.textHeader);
        final TextView textComment = (TextView)inflatedView.findViewById(R.id.textComment);
        final TextView textDateTime = (TextView)inflatedView.findViewById(R.id.date);
        final RatingBar ratingBar = (RatingBar)inflatedView.findViewById(R.id.ratingBar);
        final ImageView image = (ImageView)inflatedView.findViewById(R.id.icon);
        
        textComment.setText(data.Comments);
        ratingBar.setRating(data.Rating);
        
        // Both spans run from 0 to the label's full length, so the whole member label is bold and
        // coloured with R.color.highlighted.
        SpannableStringBuilder sb = new SpannableStringBuilder(data.MemberPublicLabel);
        final StyleSpan bss = new StyleSpan(Typeface.BOLD); 
        
        Resources res = mContext.getResources();
        final ForegroundColorSpan fcs = new ForegroundColorSpan(res.getColor(R.color.highlighted));  // set text color
        sb.setSpan(fcs, 0, sb.length(), 0);
        sb.setSpan(bss, 0, sb.length(), 0);
        textUserName.setText(sb);
        
        // The date line is written only when CreatedDate is present, as Posted followed by the
        // DateFormatter output.
        if (data.CreatedDate != null) {
            String sentDate = DateFormatter.getFormattedDateTime(data.CreatedDate);
            textDateTime.setText("Posted " + sentDate);
        }
        
        UriHeadshotPhotos uriBuilder = new UriHeadshotPhotos(mContext);
         
        // The thumbnail URI is built from the poster's id, PostedBy, and handed to the downloader
        // with this row's ImageView.
        String uri = uriBuilder.getThumb(data.PostedBy);
        mImageDownloader.download(uri, image);

        return inflatedView;
    }

    
    @Override
    protected int getEmptyLayoutId() {
        // Returns the spot-reviews empty layout to the paginated base adapter.
        return R.layout.empty_spot_reviews;
    }
}
