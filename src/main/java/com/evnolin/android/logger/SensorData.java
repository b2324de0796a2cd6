/*
 * Describes one recorded sensor file: its path, its session name, a timestamp and the device type.
 * It is stored with the "device_add" action. toPostData sends the session name, timestamp and
 * device type as query parameters but not the path, and getFileContents supplies the file's text.
 * toFile writes the four fields as one JSON object that fromPostData reads back by position, and
 * the Parcel constructor and writeToParcel carry the same fields in the same order.
 */
package com.evnolin.android.logger;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.evnolin.android.logger.service.ServerApi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

public class SensorData implements LoggableParcelable {
	private String filePath = null;
	private String sessionName = null;
	private long timestamp = 0;
	private String deviceType = null;
	
	
	public static final Parcelable.Creator<SensorData> CREATOR = new Parcelable.Creator<SensorData>() {
		public SensorData createFromParcel(Parcel source) {
			return new SensorData(source);
		}

		public SensorData[] newArray(int size) {
			return new SensorData[size];
		}
	};

	public SensorData(String filePath, String sessionName, long timestamp, String deviceType) {
		this.filePath = filePath;
		this.sessionName = sessionName;
		this.timestamp = timestamp;
		this.deviceType = deviceType;
	}

	public SensorData() {
	}
	
	/**
	 * Reads in the same order writeToParcel writes, so both must change together.
	 */
	private SensorData(Parcel source) {
		this.filePath = source.readString();
		this.sessionName = source.readString();
		this.timestamp = source.readLong();
		this.deviceType = source.readString();
	}

	@Override
	public String getStoreAction() {
		return "device_add";
	}
	@Override
	public void toFile(JsonGenerator generator) {
		try {
			// fromPostData depends on this field order, because it reads by position and ignores
			// the names.
			generator.writeStartObject();
			generator.writeStringField("filePath", this.filePath);
			generator.writeStringField("sessionName", this.sessionName);
			generator.writeNumberField("timestamp", this.timestamp);
			generator.writeStringField("deviceType", this.deviceType);
			generator.writeEndObject();
	
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void toPostData(JsonFactory jFactory, Uri.Builder postUri,
			String memberKey) {
			postUri.appendQueryParameter("session_name", this.sessionName);
			postUri.appendQueryParameter("timestamp", Long.toString(this.timestamp));
			postUri.appendQueryParameter("devicetype", this.deviceType);
	}

	@Override
	public String getRetrieveAction() {
		return null;
	}

	@Override
	public String getDeleteAction() {
		return null;
	}

	public boolean isArray() {
		return false;
	}

	public StringBuffer getFileContents() {
		try {
			File file = new File(filePath);

			FileInputStream fstream = new FileInputStream(file);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					fstream));

			// Sizes the buffer from the file length in bytes, cast to int; the buffer still grows
			// if the text turns out longer.
			StringBuffer fileContents = new StringBuffer((int) file.length());

			String curLine;
			while ((curLine = reader.readLine()) != null) {
			    // readLine drops each line ending, so every line is rejoined with '\n'. For
			    // example, "a\r\nb" comes back as "a\nb\n".
			    fileContents.append(curLine).append('\n');
			}
			return fileContents;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.filePath);
		dest.writeString(this.sessionName);
		dest.writeLong(this.timestamp);
		dest.writeString(this.deviceType);
	}

	@Override
	public long getDefaultTTL() {
		return 1 * 1000 * 60;
	}

	@Override
	public void fromPostData(JsonParser jParser)
			throws ServerApi.AuthenticationException {
		try {
			// get file path
			jParser.nextToken();
			// Expects the parser to sit just before the object's START_OBJECT. These three steps
			// pass the brace and the "filePath" name and land on its value.
			jParser.nextToken();
			jParser.nextToken();
			this.filePath = jParser.getText();

			// get session name
			jParser.nextToken();
			// Each later field takes two steps, one past its name and one onto its value, and the
			// names are not checked.
			jParser.nextToken();
			this.sessionName = jParser.getText();
			
			// get timestamp
			jParser.nextToken();
			jParser.nextToken();
			this.timestamp = jParser.getLongValue();
			
			// get device type
			jParser.nextToken();
			jParser.nextToken();
			// One more step after this takes the closing brace, leaving the parser at the end of
			// this object.
			this.deviceType = jParser.getText();
			
			// end object
			jParser.nextToken();
			
		} catch (JsonParseException e) {
			// A parse or read error leaves the fields read so far set and the rest at their
			// previous values.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
