package com.evnolin.android.logger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.evnolin.android.logger.service.ServerApi;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;

public class ImageData implements LoggableParcelable {
	

	private final String url;
	private final String filePath;
	// If true, means that the file that is specified at the given file path is present on the device.
	// If false, that we have not yet downloaded the file via http.
	private boolean fileBacked;
	
	/**
	 * Creates an empty instance without URL or file path.
	 */
	public ImageData(){
		this.url = null;
		this.filePath = null;
	}
	
	/**
	 * 
	 * @param url The webpage URL where the specific picture can be downloaded from when necessary
	 * @param filePath If not null, the absolute file at which this image can be located, either now or in the future.
	 */
	public ImageData(String url, String filePath) {
		super();
		this.url = url;
		this.filePath = filePath;
		fileBacked = false;
	}
	
	public ImageData(Parcel source){
		url = source.readString();
		filePath = source.readString();
		// The boolean travels as 1 or 0. Reading order must match writeToParcel.
		fileBacked = source.readInt() == 1;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(filePath);
		dest.writeInt(fileBacked ? 1 : 0);
	}
	
	/**
	 * When fileBacked, decodes from filePath without network access. Otherwise every call
	 * downloads again until a save succeeds.
	 */
	public Bitmap getImage(boolean saveImage){
		return fileBacked ?  
				BitmapFactory.decodeFile(filePath)
				: 
					downloadImage(saveImage);
	}
	
	/**
	 * Runs the HTTP request on the calling thread; Android rejects network calls on the main
	 * thread.
	 */
	private Bitmap downloadImage(boolean saveImage){
		Bitmap bmp = null;
		try {
		  HttpGet httpRequest = new HttpGet(url);
		  HttpClient httpclient = new DefaultHttpClient();
		  HttpResponse response = httpclient.execute(httpRequest);
		  HttpEntity entity = response.getEntity();
		  // Bodies declared longer than 50000 bytes are aborted and null is returned. An unknown
		  // length (-1) passes and is buffered in full.
		  if(entity.getContentLength() > 50000){
			  System.out.println("LOOK: aborting request");
			  httpRequest.abort();
			  return bmp;
		  }
		  BufferedHttpEntity b_entity = new BufferedHttpEntity(entity);
		  InputStream input = b_entity.getContent();
		  bmp = BitmapFactory.decodeStream(input);
		  // Saves only when decoding succeeded and saveImage is set, and requires a non-null
		  // filePath. PNG is lossless, so the quality value 100 is ignored.
		  if(bmp != null && saveImage){ 
			 
			 FileOutputStream bmpOut = new FileOutputStream(this.filePath);
			 bmp.compress(Bitmap.CompressFormat.PNG, 100, bmpOut);
			 // From now on getImage reads the saved file instead of the network.
			 fileBacked = true; 
		  }  
		} catch (IOException e) {
			// If saving fails, the decoded bitmap is still returned and fileBacked stays false.
			e.printStackTrace();
		}
		
		return bmp;
	}
	

	public boolean isArray() {
		return false;
	}
	@Override
	public void fromPostData(JsonParser parser) throws ServerApi.AuthenticationException {
			
	}

	@Override
	public void toPostData(JsonFactory jfactory, Uri.Builder uriBuilder,
			String member_id) {
		
	}

	@Override
	public void toFile(JsonGenerator jgen) {
		
	}

	@Override
	public long getDefaultTTL() {
		return 60*1000;
	}

	@Override
	public String getStoreAction() {
		return null;
	}

	@Override
	public String getDeleteAction() {
		return null;
	}

	@Override
	public String getRetrieveAction() {
		return null;
	}
	
	public final static Parcelable.Creator<ImageData> CREATOR = new Parcelable.Creator<ImageData>(){

		@Override
		public ImageData[] newArray(int size) {
			return new ImageData[size];
		}

		@Override
		public ImageData createFromParcel(Parcel source) {
			return new ImageData(source);
		}
	};
}
