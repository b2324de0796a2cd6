package com.evnolin.android.ui.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evnolin.android.EvnolinApplication;
import com.evnolin.android.R;
import com.evnolin.android.paginator.DataChangeNotifier;
import com.evnolin.android.paginator.PageTurner;
import com.evnolin.android.paginator.Paginated;
import com.evnolin.android.paginator.Paginator;
import com.evnolin.android.pojo.ActivityFeedDownloader;
import com.evnolin.android.pojo.ActivityFeedItem;
import com.evnolin.android.pojo.Downloader;
import com.evnolin.android.pojo.GuidParameter;
import com.evnolin.android.pojo.LocalSceneDownloader;
import com.evnolin.android.pojo.Media;
import com.evnolin.android.pojo.Member;
import com.evnolin.android.ui.adapter.RefreshableBaseAdapter;
import com.evnolin.android.ui.tabmanagement.HeaderDownloadTask;
import com.evnolin.android.utils.CachedImageDownloader;
import com.evnolin.android.utils.DateFormatter;
import com.evnolin.android.utils.Utils;

import java.util.Date;

import org.codehaus.jackson.type.TypeReference;

/**
 * One section of a shared list adapter. Adapter-wide positions are shifted by mStartPosition.
 * Paginator calls back into downloadNextPage to fetch each page.
 */
public class Feed implements PageTurner<ActivityFeedItem> {
    public enum FeedType {
        LocalScene, Spot, MemberProfile, BrandProfile
    }

     // Loading (currently downloading feed data)
    private static final int VIEWTYPE_LOADING = -1;

    /**
     * Both footer view types are negative so they never match the item types handled in
     * getLayoutId.
     */
    private static final int VIEWTYPE_NETWORK_ERROR = -2;

    private int mStartPosition;
    private Paginator<ActivityFeedItem> mPaginator;
    private Activity mActivity;
    private RefreshableBaseAdapter mAdapter;
    private LayoutInflater mInflater;
    private String mObjectId;
    private GuidParameter mGuidParameterName;
    private String mNameOfItemContainingFeed;
    private String mApiMethod;
    
    private boolean mLocalScene;
    private boolean mIsLocal;
    private double mLatitude;
    private double mLongitude;
    
    private CachedImageDownloader mImageDownloader;
    
    private FeedType mFeedType;

    /**
     * Paginator calls this after a page or loading state changes. The whole adapter is refreshed
     * so the trailing loading/error row updates too.
     */
    private DataChangeNotifier mNotifier = new DataChangeNotifier() {
        @Override
        public void onDataChanged() {
            mAdapter.notifyDataSetChanged();
        }
    };
    
    public Feed(RefreshableBaseAdapter adapter, Activity activity, String objectId, GuidParameter param, String apiMethod, String nameOfItemContainingFeed, FeedType feedType) {
        mFeedType = feedType;
        mAdapter = adapter;
        mActivity = activity;
        mObjectId = objectId;
        mGuidParameterName = param;
        mApiMethod = apiMethod;
        mStartPosition = 0;
        mInflater = LayoutInflater.from(activity);

        EvnolinApplication application = (EvnolinApplication) activity.getApplication();
        mImageDownloader = application.getImageDownloader();

        mPaginator = new Paginator<ActivityFeedItem>(this, mNotifier);
        mNameOfItemContainingFeed = nameOfItemContainingFeed;
        mLocalScene = false;
    }
    
    
    // constructor for LocalScene only
    public Feed(RefreshableBaseAdapter adapter, Activity activity, double latitudeGiven, double longitudeGiven, boolean isLocal) {
        mFeedType = FeedType.LocalScene;
        mAdapter = adapter;
        mActivity = activity;
        mLocalScene = true;
        mIsLocal= isLocal;

        mLatitude = latitudeGiven;
        mLongitude = longitudeGiven;
        mInflater = LayoutInflater.from(activity);

        EvnolinApplication application = (EvnolinApplication) activity.getApplication();
        mImageDownloader = application.getImageDownloader();

        mPaginator = new Paginator<ActivityFeedItem>(this, mNotifier);

    }

    /**
     * Converts an adapter position to a paginator index, e.g. with mStartPosition 3, position 5
     * maps to index 2.
     */
    private int normalizePosition(int position) {
        return position - mStartPosition;
    }

    /**
     * Only the upper bound is checked, so callers must pass positions at or after mStartPosition.
     */
    public boolean contains(int position) {

        int normalizedPosition = normalizePosition(position);

        return (normalizedPosition < getCount());
    }

    /**
     * An index equal to the loaded size is the trailing footer row. getCount only includes that
     * row while loading or after a server failure.
     */
    public int getItemViewType(int position) {
        int normalizedPosition = normalizePosition(position);

        // If it is at the end of the list actual data, then we want to show a loading view, or error view
        if (normalizedPosition == mPaginator.size()) {
            return mPaginator.hasServerFailure() ? VIEWTYPE_NETWORK_ERROR : VIEWTYPE_LOADING;
        }

        return mPaginator.get(normalizedPosition).getActualItemType();
    }

    /**
     * E.g. 10 items loaded and idle gives 10; 10 items while loading or after a failure gives 11,
     * the extra row being the footer.
     */
    public int getCount() {

        // +1 for the loading view/error view
        // only show loading view if another page is available and no error
        return !mPaginator.isLoading() && !mPaginator.hasServerFailure() ? mPaginator.size() : mPaginator.size() + 1;
    }

    public ActivityFeedItem getItem(int position) {
        ActivityFeedItem item = null;
        if (contains(position)) {
            int normalizedPosition = normalizePosition(position);
            item = mPaginator.get(normalizedPosition);
        }

        return item;
    }

    public long getItemId(int position) {
        return 0; // we're not using IDs
    }

    /**
     * Fixed at 20 rather than counted, so it must stay at least as large as the number of distinct
     * view types handed to the adapter.
     */
    public int getViewTypeCount() {
        // Loading + error view + known view types
        return 20;
    }

    private View inflateView(int viewType, ViewGroup parent) {
        return mInflater.inflate(getLayoutId(viewType), parent, false);
    }

    /**
     * Types 2 and 13 share the media layout. fillItemView only fills media rows for type 2, so a
     * type 13 row gets just its icon and date. Unrecognised types get a placeholder layout and a
     * debug log instead of failing.
     */
    private int getLayoutId(int viewType) {
        int layoutId;

        switch (viewType) {
        case VIEWTYPE_LOADING:
            layoutId = R.layout.paginator_loading_medium;
            break;

        case VIEWTYPE_NETWORK_ERROR:
            layoutId = R.layout.paginator_error;
            break;

        case ActivityFeedItem.SESSION:
            layoutId = R.layout.localscene_session;
            break;

        case ActivityFeedItem.REVIEW:
            layoutId = R.layout.listitem_review;
            break;
        case ActivityFeedItem.MEDIASTRIP:
        case ActivityFeedItem.MEDIA:
            layoutId = R.layout.listitem_media;
            break;

        case ActivityFeedItem.NEWSPOT:
            layoutId = R.layout.localscene_newspot;
            break;

        case ActivityFeedItem.COMMENT:
            layoutId = R.layout.localscene_comment;
            break;

        default:
            Log.d("ItemType", "Unknown viewtype:" + viewType);
            layoutId = R.layout.localscene_unknown;
            break;
        }

        return layoutId;
    }

    /**
     * All other row types reuse convertView, so every fill method must overwrite everything it
     * sets on the row.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        // if it is a comment, always infalte the view
        // (there's a problem where the full-text doesn't refill before Download() does)
        if (viewType == ActivityFeedItem.COMMENT) {
            convertView = inflateView(viewType, parent);
        } else if (convertView == null) {
            convertView = inflateView(viewType, parent);
        }
        int normalizedPosition = normalizePosition(position);
        fillView(viewType, normalizedPosition, convertView);
        return convertView;
    }

    private void fillView(int viewType, int position, View inflatedView) {
        switch (viewType) {
        case VIEWTYPE_LOADING:
            break;
        case VIEWTYPE_NETWORK_ERROR:

            // A new listener is attached each time the error row is bound. Retry asks the
            // paginator for the next page again.
            View button = inflatedView.findViewById(R.id.buttonRetry);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    mPaginator.downloadNextPage();
                }
            });
            break;

        default:
            ActivityFeedItem data = mPaginator.get(position);
            fillItemView(inflatedView, data);
            break;
        }
    }

    /**
     * Icon and date are set for every item before the type-specific fields. fillSessionItem relies
     * on this order when it appends to the date text.
     */
    private void fillItemView(View inflatedView, ActivityFeedItem data) {

        // Image icon
        ImageView image = (ImageView) inflatedView.findViewById(R.id.icon);
        fillImage(image, data.Icon);

        // Date text
        TextView textDate = (TextView) inflatedView.findViewById(R.id.date);
        fillDate(textDate, data.ActivityDate);

        switch (data.getActualItemType()) {
        case ActivityFeedItem.SESSION:
            fillSessionItem(inflatedView, data);
            break;
        case ActivityFeedItem.REVIEW:
            fillReviewItem(inflatedView, data);
            break;
        case ActivityFeedItem.MEDIA:
            fillMediaView(inflatedView, data);
            break;
        case ActivityFeedItem.NEWSPOT:
            fillNewSpotItem(inflatedView, data);
            break;
        case ActivityFeedItem.COMMENT:
            TextView header = (TextView) inflatedView.findViewById(R.id.textHeader);
            TextView body = (TextView) inflatedView.findViewById(R.id.body);
            // A comment item carries only the poster's id, so the header is filled asynchronously
            // by Download.
            fillComment(data, header, body, data.comment.Body, data.comment.PostedBy);
            break;

        default:
            break;
        }
    }

    /**
     * Fill the header in the given TextView view to have the following format:
     * "$actor1" "$actionPhrase" "$actor2", which each have different text styling
     * 
     * @param header
     *            -- TextView
     * @param actor1
     *            -- first actor(actor)
     * @param actionPhrase
     *            -- in the middle, the phrase explaining the action applied to the second actor (actor2)
     * @param actor2
     *            -- the final item(spot/member) who is getting the action applied to them
     */
    private void fillHeading(TextView header, String actor1, String actionPhrase, String actor2) {
        // Null actors become empty strings so the span offsets below stay in range. actionPhrase
        // is not checked, so callers must pass non-null.
        if (actor1 == null)
            actor1 = "";
        if (actor2 == null)
            actor2 = "";

        StyleSpan bold = new StyleSpan(android.graphics.Typeface.BOLD);

        // E.g. "ab", "added", "xyz" gives "ab added xyz" with spans 0-2, 3-8 and 9-12.
        SpannableStringBuilder headerText = new SpannableStringBuilder(actor1 + " " + actionPhrase + " "
                + actor2);

        Resources r = mActivity.getResources();
        ForegroundColorSpan actor1TextColor = new ForegroundColorSpan(r.getColor(R.color.highlighted));
        ForegroundColorSpan phraseTextColor = new ForegroundColorSpan(r.getColor(R.color.grey));
        ForegroundColorSpan actor2TextColor = new ForegroundColorSpan(r.getColor(R.color.highlighted));

        int curLocation = 0;
        headerText.setSpan(actor1TextColor, curLocation, curLocation + actor1.length(), 0);

        // The +1 skips the single space inserted between parts.
        curLocation += actor1.length() + 1;
        headerText.setSpan(phraseTextColor, curLocation, curLocation + actionPhrase.length(), 0);

        curLocation += actionPhrase.length() + 1;
        headerText.setSpan(actor2TextColor, curLocation, curLocation + actor2.length(), 0);

        // Bold covers the whole string, spaces included, on top of the three colour spans.
        headerText.setSpan(bold, 0, headerText.length(), 0);

        header.setText(headerText);
    }

    /**
     * Fill comment with the given comment text and download the poster for the header
     * 
     * @param dataItem
     * @param header
     * @param body
     * @param bodyText
     * @param postedBy
     */
    private void fillComment(ActivityFeedItem dataItem, TextView header, TextView body, String bodyText,
            String postedBy) {
        // Cleared here; the Download constructor then shows "Loading..." until the poster's member
        // record arrives.
        header.setText("");
        body.setText(bodyText);
        Download download = new Download(dataItem, header, postedBy, bodyText);
        download.execute();

    }

    /**
     * Dereferences data.member and data.spot without null checks. data.session is optional, and
     * without it the header is filled and the notes and rating are cleared.
     */
    private void fillSessionItem(View view, ActivityFeedItem data) {

        TextView header = (TextView) view.findViewById(R.id.textHeader);
        fillHeading(header, data.member.PublicLabel, "sessioned", data.spot.Name);
        


        TextView textBody = (TextView) view.findViewById(R.id.body);
        TextView textDate = (TextView) view.findViewById(R.id.date);
        if (data.session != null) {
            RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);

            String sessionNotes = "";
            if (data.session.Notes != null) {
                sessionNotes = data.session.Notes;
            }
            textBody.setText(sessionNotes);
            int numStars = data.session.ConditionsRating;
            // A rating of zero or less hides both the conditions label and the rating bar; a
            // positive one shows them again on a reused row.
            if (numStars<=0){
            	view.findViewById(R.id.textConditions).setVisibility(View.GONE);
            	ratingBar.setVisibility(View.GONE);
            }
            else{
            	view.findViewById(R.id.textConditions).setVisibility(View.VISIBLE);
            	ratingBar.setVisibility(View.VISIBLE);
            	ratingBar.setRating(numStars);
            }
            // Appends to the date set moments before by fillDate, e.g. "<date> | <sport>". Since
            // fillDate sets the date first, the sport name does not pile up on a reused row.
            textDate.setText(textDate.getText() + " | " + data.session.SportName);
        } else {
            // A reused row keeps no notes or rating of the item it showed before.
            textBody.setText("");
            view.findViewById(R.id.textConditions).setVisibility(View.GONE);
            view.findViewById(R.id.ratingBar).setVisibility(View.GONE);
        }

    }

    /**
     * Format and populate views for a view of type ITEMTYPE_NEWSPOT
     * 
     * @param view
     * @param data
     */
    private void fillNewSpotItem(View view, ActivityFeedItem data) {
        // Fill Header
        TextView header = (TextView) view.findViewById(R.id.textHeader);
        // Brand feeds read "<member> @ <spot>"; all other feeds read "<member> added <spot>".
        if (mFeedType == FeedType.BrandProfile) {
            // Format: "<user1> @ <spot name>
            fillHeading(header, data.member.PublicLabel, "@", data.spot.Name);

        } else { // format: "<user1> added <spot name>"
            fillHeading(header, data.member.PublicLabel, "added", data.spot.Name);
        }

        // fill body
        TextView textBody = (TextView) view.findViewById(R.id.body);
        String sTextBody = data.member.PublicLabel + " posted a new " + data.spot.Sports + " spot in "
                + data.spot.FormattedCityState;
        textBody.setText(sTextBody);
    }

    /**
     * data.review must be non-null. In member profiles the header waits on DownloadReview for the
     * reviewed member's label.
     */
    private void fillReviewItem(View view, ActivityFeedItem data) {

        TextView header = (TextView) view.findViewById(R.id.textHeader);
        if (mFeedType == FeedType.BrandProfile) {
            // Format: "<user who posted> reviewed <spot name === brand>"
            fillHeading(header, data.member.PublicLabel, "reviewed", mNameOfItemContainingFeed);
        } else if (mFeedType == FeedType.MemberProfile) {
            // format: "<user who posted> reviewed <user who was reviewed aka Member_ID>"
            DownloadReview download = new DownloadReview(data, header, data.review.Member_ID);
            download.execute();
        } else {
            fillHeading(header, data.member.PublicLabel, "reviewed", mNameOfItemContainingFeed);
        }

        TextView textComment = (TextView) view.findViewById(R.id.textComment);
        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);

        textComment.setText(data.review.Comments);
        ratingBar.setRating(data.review.Rating);

    }

    /**
     * Load image based on icon. (fills cache as well)
     * 
     * @param image
     * @param icon
     */
    private void fillImage(ImageView image, String icon) {
        // Any failure while building the URI or starting the download is only logged, and the
        // ImageView keeps whatever it showed.
        try {

            String imageURL = Utils.buildUri(mActivity, R.string.image_asset_prefix, icon, R.string.size_thumb);

            mImageDownloader.download(imageURL, image);

        } catch (Exception e) {
            Log.d("Feed", "Couldn't fetch image: " + e.getLocalizedMessage());
        }
    }

    /**
     * Format date and populate date View textViewDate
     * 
     * @param textViewDate
     * @param date
     */
    private void fillDate(TextView textViewDate, Date date) {
        // On a formatting failure the text view keeps whatever text it already had.
        try {
            textViewDate.setText(DateFormatter.getFormattedDateTime(date));
        } catch (Exception e) {
            Log.d("Feed", "Couldn't set date format: " + e.getLocalizedMessage());
        }
    }

    /**
     * Fills a row showing a strip of photo thumbnails from the item's media list
     */
    private void fillMediaView(View view, ActivityFeedItem data) {
        TextView header = (TextView) view.findViewById(R.id.header);

        // Text TV
        String postedMessage;
        // mediaList must be non-null. More than one item uses the plural string; zero or one uses
        // the singular.
        if (data.mediaList.size() > 1) {
            postedMessage = mActivity.getString(R.string.posted_new_photos);
        } else {
            postedMessage = mActivity.getString(R.string.posted_a_new_photo);
        }

        fillHeading(header, data.member.PublicLabel, postedMessage, "");

        LinearLayout llPhotos = (LinearLayout) view.findViewById(R.id.llPhotoStrip);
        // Required because rows are recycled; without it thumbnails from earlier bindings would
        // accumulate in the strip.
        llPhotos.removeAllViews();

        for (Media m : data.mediaList) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // setMargins takes pixels, so these margins do not scale with screen density.
            params.setMargins(8, 6, 3, 12);

            ImageView imageView = new ImageView(mActivity);
            imageView.setLayoutParams(params);

            // Request an download the image from the net (or local cache) to show as thumbnail
            String uri = Utils.buildUri(mActivity, R.string.image_asset_prefix, m.ThumbnailURI,
                    R.string.size_thumb);
            mImageDownloader.download(uri, imageView);

            llPhotos.addView(imageView);
        }
    }

    /**
     * Refresh the feed
     */
    public void refresh() {
        // Reset comes first so the following request starts the paging over from the first page.
        mPaginator.reset();
        mPaginator.downloadNextPage();
    }

    /**
     * Set the start position in the list where the feed should be added. Will be relative to the beginning
     * 
     * @param nextAvailable
     *            -- index of beginning of feed elements.
     * @return -- first available position for another element after this feed is added.
     */
    public int setStartPosition(int nextAvailable) {
        // The returned position excludes the footer row, e.g. start 4 with 10 loaded items returns
        // 14.
        mStartPosition = nextAvailable;
        return mStartPosition + mPaginator.size();
    }

    @Override
    public Paginated<ActivityFeedItem> downloadNextPage(int nextPageNumber) throws Exception {

        Paginated<ActivityFeedItem> container;
        if (mLocalScene == false) {
         // params for ActivityFeedDownloader: object id, api method, GUID parameter name

        
        ActivityFeedDownloader downloader = new ActivityFeedDownloader(mObjectId, mApiMethod,
                mGuidParameterName.getParamString());
        container = downloader;
        downloader.download(mActivity);}
        else{
        	LocalSceneDownloader downloader= new LocalSceneDownloader(mIsLocal);
        	downloader.download(mActivity, mLatitude, mLongitude);
        	container = downloader;
        }

        return container;
    }

    /**
     * Download the Member object given the Member_ID
     */
    private class Download extends HeaderDownloadTask<Member> {

        private ActivityFeedItem mDataItem;
        private TextView mTextViewHeader;
        private String mPostedBy;
        private String mBody;

        public Download(ActivityFeedItem dataItem, TextView header, String postedBy, String body) {
            mDataItem = dataItem;
            mTextViewHeader = header;
            mPostedBy = postedBy;
            mTextViewHeader.setText("Loading...");
            mBody = body;
        }

        @Override
        protected void onHeaderDataDownloaded(Member data) {
            String spotName = mDataItem.spot.Name;
            String memberName = data.PublicLabel;
            String body = mBody;

            // Format "<user> @ <spot>"
            if (mFeedType == FeedType.MemberProfile || mFeedType == FeedType.LocalScene) {
                // An empty spot name, or one equal to the member name, shows the name alone to
                // avoid "X @ X". spot.Name must be non-null.
                if (spotName.length() > 0) {
                    if (spotName.equals(memberName)) {
                        fillHeading(mTextViewHeader, memberName, "", "");
                    } else {
                        fillHeading(mTextViewHeader, memberName, "@", spotName);
                    }
                } else {
                    fillHeading(mTextViewHeader, memberName, "", "");
                }
            } else if (mFeedType == FeedType.BrandProfile) {
                if (memberName.equals(mNameOfItemContainingFeed)) {
                    fillHeading(mTextViewHeader, memberName, "", "");
                } else {
                    fillHeading(mTextViewHeader, memberName, "@", mNameOfItemContainingFeed);
                }
            } else if (mFeedType == FeedType.Spot) {
                fillHeading(mTextViewHeader, memberName, "@", mNameOfItemContainingFeed);
            } else {
                fillHeading(mTextViewHeader, memberName, "", "");
            }
        }

        @Override
        protected Member downloadHeaderData() throws Exception {
            // Parameters are passed as a name followed by its value.
            String[] extraParams = {"Member_ID", mPostedBy };
            return Downloader.download(mActivity, new TypeReference<Member>() {
            }, "Members/GetMember", 0, extraParams);
        }

    }

    /**
     * Case: review. Download the reviewed member (Member_ID) to fill the review header
     */
    private class DownloadReview extends HeaderDownloadTask<Member> {

        private ActivityFeedItem mDataItem;
        private TextView mTextViewHeader;
        private String mReviewedId;

        public DownloadReview(ActivityFeedItem dataItem, TextView header, String reviewedId) {
            mDataItem = dataItem;
            mTextViewHeader = header;
            mReviewedId = reviewedId;
            mTextViewHeader.setText("Loading...");
            // Marks the header as this download's, until a reused row hands it to another.
            mTextViewHeader.setTag(this);
        }

        @Override
        protected void onHeaderDataDownloaded(Member data) {
            if (mTextViewHeader.getTag() != this)
                return;
            String memberName = data.PublicLabel;
            fillHeading(mTextViewHeader, mDataItem.member.PublicLabel, "reviewed", memberName);
        }

        @Override
        protected Member downloadHeaderData() throws Exception {
            String[] extraParams = { "Member_ID", mReviewedId };

            return Downloader.download(mActivity, new TypeReference<Member>() {
            }, "Members/GetMember", 0, extraParams);
        }

    }

}
