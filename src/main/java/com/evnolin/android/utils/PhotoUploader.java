/*
 * Lets the user pick a gallery image or take a camera photo, then posts it as a multipart upload
 * and can map the returned media to a guid. A host activity opens the picker through
 * showPostPhotoOptions and must pass its onActivityResult calls on to this class. That call stores
 * the file path in mFilePath. It then either uploads at once, after a confirmation dialog for
 * gallery picks, or only previews the image in the image view. uploadHeadshot and setGuidAndUpload
 * later upload the stored path, if there is one. Uploads run in an AsyncTask whose background step
 * reads this instance's fields and whose result shows a success or failure dialog unless dialogs
 * are suppressed.
 */
package com.evnolin.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.evnolin.android.R;
import com.evnolin.android.pojo.Downloader;
import com.evnolin.android.pojo.GuidParameter;
import com.evnolin.android.pojo.Media;
import com.evnolin.android.ui.tabmanagement.EvnolinTabActivity;

import java.io.File;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.type.TypeReference;

public class PhotoUploader
{
    private static final String TAG = PhotoUploader.class.getSimpleName();

    private final Activity mActivity;

    private final ImageView mImageView;

    /**
     * Path of the last picked or captured image. It is null until a successful result arrives, and
     * the deferred upload methods do nothing while it is null.
     */
    private String mFilePath;

    private String mCameraFilePath;

    private String mGuid;

    private boolean mIsHeadshot = false;

    private String mMemberId;

    /**
     * When true, a result uploads at once. When false, the result is only shown in mImageView.
     */
    private boolean mUploadOnActivityResult = true;

    /**
     * Once uploadPendingPhotos sets this, nothing clears it, so no later upload from this instance
     * shows a result dialog.
     */
    private boolean mSuppressDialogs = false;

    /**
     * When non-null, a successful upload is followed by a mapSingleMedia call that links the new
     * media to mGuid.
     */
    private GuidParameter mGuidParameter;

    private final Context mContext;

    /**
     * Uploads straight after each result, with no preview and no guid mapping.
     */
    public PhotoUploader(final Activity activity)
    {
        this.mImageView = null;
        this.mActivity = activity;
        this.mIsHeadshot = false;
        this.mContext = activity;
    }

    /**
     * Tapping the image view opens the photo options. Results are only previewed, and the upload
     * waits for uploadHeadshot, which sets the headshot flag and member id.
     */
    public PhotoUploader(final Activity activity, final boolean isHeadshot, final ImageView imageView)
    {
        this.mImageView = imageView;
        this.mImageView.setOnClickListener(new View.OnClickListener()
                                           {
                                               @Override
                                               public void onClick(View v)
                                               {
                                                   showPostPhotoOptions();
                                               }
                                           });
        this.mUploadOnActivityResult = false;
        this.mActivity = activity;
        this.mContext = activity;
    }

    /**
     * Uploads after each result and then maps the new media to guid under guidParameter.
     */
    public PhotoUploader(final Activity activity, final GuidParameter guidParameter, final String guid)
    {
        this.mImageView = null;
        this.mActivity = activity;
        this.mContext = activity;
        this.mGuidParameter = guidParameter;
        this.mGuid = guid;
    }

    public PhotoUploader(final Context context)
    {
        this.mImageView = null;
        this.mActivity = null;
        this.mContext = context;
    }

    /**
     * Stores the mapping target and then uploads any path kept from an earlier result, with
     * dialogs suppressed. If no path is stored, it only stores the target.
     */
    public void setGuidAndUpload(final GuidParameter guidParameter, final String guid)
    {
        this.mGuidParameter = guidParameter;
        this.mGuid = guid;

        uploadPendingPhotos();
    }

    public void showPostPhotoOptions()
    {
        // The dialog passes the tapped item's index to onClick, so the order here must match the
        // cases below: 0 is the gallery and 1 is the camera.
        final CharSequence[] items = { "Gallery", "Camera" };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this.mActivity);
        builder.setTitle("Post Photo");
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                switch (item)
                {
                    case 0:
                        choosePhoto();
                        break;

                    case 1:
                        takePhoto();
                        break;
                }
            }
        });
        final Dialog dialog = builder.create();
        dialog.show();
    }

    private void choosePhoto()
    {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // The request code is an enum ordinal, and onActivityResult compares against the same
        // ordinal to tell a gallery result from a camera one.
        this.mActivity.startActivityForResult(intent, EvnolinTabActivity.ActivityResult.RequestCodePickImage.ordinal());
    }

    private void takePhoto()
    {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to this fixed file, so each capture overwrites the last one. The path
        // is kept before launch because onActivityResult takes the photo from it, not from the
        // returned intent.
        final File photo = new File(Environment.getExternalStorageDirectory(), "evnolin_tmp_pic.jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));

        this.mCameraFilePath = photo.getAbsolutePath();

        this.mActivity.startActivityForResult(intent, EvnolinTabActivity.ActivityResult.TakePicture.ordinal());
    }

    public void uploadSessionPhoto(final String filePath, final String memberId, final String sessionId)
    {
    }

    // this method operates on a background thread
    private Media uploadPhoto(final String filePath, final String memberId, final boolean isHeadshot) throws Exception
    {
        // Sends the file as a multipart part named "data" to the URL Downloader builds from the
        // member id and headshot flag, then parses the response body as JSON into a Media.
        Log.d(TAG, "uploading file: [" + filePath + "]");

        final HttpClient httpclient = new DefaultHttpClient();

        final URL url = Downloader.getMediaPostUrl(mActivity, memberId, isHeadshot);

        final HttpPost httpPost = new HttpPost(url.toString());

        final File file = new File(filePath);

        final MultipartEntity multipartEntity = new MultipartEntity();

        final FileBody fileBody = new FileBody(file);

        multipartEntity.addPart("data", fileBody);

        httpPost.setEntity(multipartEntity);

        Log.d(TAG, "executing request [" + httpPost.getRequestLine() + "]");

        final HttpResponse response = httpclient.execute(httpPost);

        final HttpEntity resEntity = response.getEntity();

        Log.d(TAG, "statusLine: " + response.getStatusLine());

        final Media result;

        if (resEntity != null)
        {
            final String jsonResponse = EntityUtils.toString(resEntity);
            Log.d(TAG, jsonResponse);
            result = (Media) Downloader.parseJson(this.mActivity, new TypeReference<Media>() {}, jsonResponse);
        }
        else
        {
            httpclient.getConnectionManager().shutdown();
            result = (Media) Downloader.parseJson(this.mActivity, new TypeReference<Media>() {}, EntityUtils.toString(resEntity));
        }

        return result;
    }

    /**
     * Only gallery picks ask for confirmation, and camera shots go straight on. A RESULT_OK with
     * an unknown request code returns early, and so does any other result code (nothing was
     * picked or taken).
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        boolean requestConfirmation = false;

        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == EvnolinTabActivity.ActivityResult.RequestCodePickImage.ordinal())
            {
                storeFilePathFromGalleryPicker(data);

                requestConfirmation = true;
            }
            else if(requestCode == EvnolinTabActivity.ActivityResult.TakePicture.ordinal())
            {
                this.mFilePath = this.mCameraFilePath;
                requestConfirmation = false;
            }
            else
                return;

        }
        else
            return;
        // With upload on result, a gallery pick goes through the confirmation dialog and a camera
        // shot uploads directly. Otherwise the path is only decoded into the preview.
        if (this.mUploadOnActivityResult)
        {
            uploadAndMapPhoto(requestConfirmation);
        }
        else
        {
            setImageView();
        }
    }

    private void setImageView()
    {
        if (mImageView != null)
        {
            Log.d(TAG, "setting bitmap to [" + this.mFilePath + "]");

            // decodeFile returns null when the file can't be decoded, and passing null to
            // setImageBitmap clears the view.
            final Bitmap selectedImage = BitmapFactory.decodeFile(this.mFilePath);
            mImageView.setImageBitmap(selectedImage);

            Log.d(TAG, "complete");
        }
    }

    private void uploadPendingPhotos()
    {
        if (this.mFilePath != null)
        {
            // These deferred uploads run without user interaction, so the success and failure
            // dialogs are turned off.
            this.mSuppressDialogs = true;
            uploadAndMapPhoto(false);
        }
    }

    public void uploadHeadshot(final String memberId)
    {
        if (this.mFilePath != null)
        {
            // Both fields are set before the task starts because doInBackground reads them from
            // the instance, not from arguments.
            this.mMemberId = memberId;
            this.mIsHeadshot = true;
            uploadAndMapPhoto(false);
        }
    }

    private void showUploadConfirmationDialog()
    {
        final AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this.mActivity);

        myAlertDialog.setTitle("Confirm Post Photo");
        myAlertDialog.setMessage("Are you sure you want to post this photo?");

        myAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface arg0, int arg1)
            {
                // Cancel leaves mFilePath set, so a later uploadHeadshot or setGuidAndUpload can
                // still upload this image.
                uploadAndMapPhoto();
            }
        });

        myAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface arg0, int arg1)
            {
            }
        });

        myAlertDialog.show();
    }

    private void storeFilePathFromGalleryPicker(final Intent activityResult)
    {
        // Resolves the content URI to a file path by reading the MediaStore DATA column of the
        // first row returned.
        final Uri selectedImage = activityResult.getData();

        // to get the file path to the image, we ask the mActivity's ContentResolver to find the
        // image whose details are mentioned in URI data
        final String[] filePathColumn = { MediaStore.Images.Media.DATA };
        final Cursor cursor = this.mActivity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        cursor.moveToFirst();
        final int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        final String filePath = cursor.getString(columnIndex);
        cursor.close();

        this.mFilePath = filePath;
    }

    private void uploadAndMapPhoto(final boolean requestConfirmation)
    {
        if (requestConfirmation)
        {
            showUploadConfirmationDialog();
        }
        else
        {
            uploadAndMapPhoto();
        }
    }

    private void uploadAndMapPhoto()
    {
        // execute returns at once. The upload runs in the background, and its outcome is reported
        // only in onPostExecute.
        new UploadTask().execute();

        Log.d(TAG, "upload complete");
    }

    private void showDialog(final String title, final String message)
    {
        // Information dialog whose single OK button just dismisses it.
        new AlertDialog.Builder(this.mActivity).setTitle(title).setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface arg0, final int arg1)
            {
            }
        }).show();
    }

    /**
     * Runs uploadPhoto and the optional mapping off the UI thread, then reports a Boolean outcome
     * back on the UI thread.
     */
    private class UploadTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(final Void... params)
        {
            try
            {
                final String memberId;

                if (mIsHeadshot)
                {
                    memberId = mMemberId;
                }
                else
                {
                    // For a non-headshot upload, the member id comes from default shared
                    // preferences. It is an empty string when no id is stored.
                    memberId = PreferenceManager.getDefaultSharedPreferences(mActivity).getString(mActivity.getString(R.string.key_member_id), "");
                }

                final Media media = uploadPhoto(mFilePath, memberId, mIsHeadshot);

                if (mGuidParameter != null)
                {
                    // The request arguments are passed as a flat array: "Media_ID" with the new
                    // media's id, then the guid parameter's string with mGuid.
                    Downloader.download(mActivity, null, "Media/mapSingleMedia", new String[]{ "Media_ID", media.Media_ID, mGuidParameter.getParamString(), mGuid });
                }

                // Returns true only when the upload, and the mapping if there is one, finish
                // without an exception. Any exception is logged and gives false.
                return true;
            }
            catch (final Exception e)
            {
                Log.w(TAG, e);
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            // Runs on the UI thread, so building dialogs on mActivity here is allowed.
            if (!mSuppressDialogs)
            {
                if (success)
                {
                    showDialog("Success", "Photo posted");
                }
                else
                {
                    showDialog("Oops", "Photo could not be posted");
                }
            }
        }
    }
}
