/*
 * Builds a bug report from a throwable, an optional stack of queued trace lines and the app
 * manifest's version attributes, together with the device's release and product strings. The
 * report moves between components through a Parcel and is saved as JSON by toFile. fromPostData
 * reads it back with a fixed token sequence that expects exactly toFile's field order. toPostData
 * sends it as a single query parameter under the error_post store action.
 */
package com.evnolin.android.logger;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evnolin.android.logger.service.ServerApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.xmlpull.v1.XmlPullParserException;

public class BugReportData implements LoggableParcelable {

	public static final Parcelable.Creator<BugReportData> CREATOR = new Parcelable.Creator<BugReportData>() {
		public BugReportData createFromParcel(Parcel in) {
			return new BugReportData(in);
		}
		
		public BugReportData[] newArray(int size) {
			return new BugReportData[size];
		}
	};
	
	private String source;
	private String[] trace;
	private String release;
	private String product;
	/**
	 * Holds the version code and name joined with a colon, for example 12:1.4; it stays null if
	 * reading the manifest throws.
	 */
	private String evnolin;
	
	public BugReportData(String source, Throwable t, Stack<StringBuffer> traceStack, Resources resources) {
		StackTraceElement[] currentTrace = t.getStackTrace();
		this.source = source;
		this.release = Build.VERSION.RELEASE;
		this.product = Build.PRODUCT;
		// The version code and name are attributes of the app's manifest, not text resources.
		try {
			XmlResourceParser manifest = resources.getAssets().openXmlResourceParser("AndroidManifest.xml");
			String android = "http://schemas.android.com/apk/res/android";
			// Skips tokens up to the first start tag, which is the manifest root element carrying
			// the version attributes.
			while (manifest.next() != XmlResourceParser.START_TAG) {
			}
			this.evnolin = manifest.getAttributeValue(android, "versionCode") + ":" + 
				manifest.getAttributeValue(android, "versionName");
			manifest.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		if(traceStack == null) {
			trace = new String[currentTrace.length];
		} else {
			trace = new String[currentTrace.length + traceStack.size()];
		}
		// queued json entries go first, then the throwable's stack
		int n = traceStack == null ? 0 : traceStack.size();
		int i;
		// n is taken before popping because each pop shrinks the stack; the pops also empty the
		// caller's traceStack. With 2 queued entries and 3 frames, trace has 5 slots: slots 0 and
		// 1 get the stack's top and then the next entry, and slots 2 to 4 get frames 0 to 2.
		for(i = 0; i < n; i++) {
			trace[i] = traceStack.pop().toString();
		}
		for(i = n; i < trace.length; i++) {
			trace[i] = currentTrace[i-n].toString();
		}
		
		System.out.println("LOOK: Made Bug Report");
	}
	
	/**
	 * Must read in writeToParcel order: source, trace, release, product, evnolin.
	 */
	public BugReportData(Parcel in) {
		this.source = in.readString();
		this.trace = in.createStringArray();
		this.release = in.readString();
		this.product = in.readString();
		this.evnolin = in.readString();
	}
	
	public final String[] getTrace() {
		return trace;
	}
	
	public final String getRelease() {
		return release;
	}
	
	public final String getProduct() {
		return product;
	}
	
	public final String getEvnolin() {
		return evnolin;
	}
	
	/**
	 * Logs each entry at error level, using source as the tag.
	 */
	public final void logTrace() {
		for(int i = 0; i < trace.length; i++) {
			Log.e(source, trace[i]);
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(source);
		out.writeStringArray(trace);
		out.writeString(release);
		out.writeString(product);
		out.writeString(evnolin);
	}

	@Override
	public void fromPostData(JsonParser jp) throws ServerApi.AuthenticationException {
		try {
			// reads the layout written by toFile, field by field
			jp.nextToken();
			// Assuming the parser starts before the first token, the first four reads pass the
			// outer brace, the bug_report name, its brace and the source name, so the fifth lands
			// on the source value. Each later pair skips a field name and lands on its value. The
			// two reads before the loop then pass the trace name and the array start.
			jp.nextToken();
			jp.nextToken();
			jp.nextToken();
			jp.nextToken(); source = jp.getText();
			jp.nextToken();
			jp.nextToken(); release = jp.getText();
			jp.nextToken();
			jp.nextToken(); product = jp.getText();
			jp.nextToken();
			jp.nextToken(); evnolin = jp.getText();
			jp.nextToken();
			jp.nextToken();
			ArrayList<String> traceList = new ArrayList<String>();
			// Collects each trace string until the array closes; a null token, meaning the input
			// ran out, also stops it.
			for(JsonToken token = jp.nextToken(); token != null && token != JsonToken.END_ARRAY; token = jp.nextToken()) {
				traceList.add(jp.getText());
			}
			trace = new String[traceList.size()];
			traceList.toArray(trace);
			// These two reads consume the closing braces of bug_report and of the outer object.
			jp.nextToken();
			jp.nextToken();
		} catch (JsonParseException e) {
			// Only parse and I/O errors are caught and printed here; any other exception goes to
			// the caller.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void toFile(JsonGenerator jp) {
		try {
			jp.writeStartObject();
			jp.writeObjectFieldStart("bug_report");
			jp.writeStringField("source", source);
			jp.writeStringField("release", release);
			jp.writeStringField("product", product);
			jp.writeStringField("evnolin", evnolin);
			jp.writeArrayFieldStart("trace");
			for(String s: trace) {
				jp.writeString(s);
			}
			jp.writeEndArray();
			jp.writeEndObject();
			jp.writeEndObject();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds release, product and evnolin lines, a blank line, then one trace entry per line, all
	 * sent as a single "data" query parameter. source is not included.
	 */
	@Override
    public void toPostData(JsonFactory jf, Uri.Builder uriBuilder, String member_id) {
	    StringBuffer reqData = new StringBuffer();
	    
	    reqData.append("release=" + release).append('\n')
	    	.append("product=" + product).append('\n')
	    	.append("evnolin=" + evnolin).append('\n').append('\n');
	    for(int i = 0; i < trace.length; i++) reqData.append(trace[i]).append('\n');
	    
	    uriBuilder.appendQueryParameter("data", reqData.toString());
    }

	@Override
    public String getRetrieveAction() {
	    return null;
    }

	@Override
    public String getStoreAction() {
	    return "error_post";
    }

	@Override
    public String getDeleteAction() {
	    return null;
    }

    public boolean isArray() {
	    return false;
    }

	@Override
    public long getDefaultTTL() {
	    return 60 * 1000;
    }

}
