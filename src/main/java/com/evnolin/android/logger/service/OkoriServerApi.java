/*
 * Client for a second JSON API that authenticates with a login request and then relies on the
 * apiToken it stores. Most calls go through the inherited apiRequest and apiRawRequest helpers,
 * which return JSONObjects. storeData and getData instead build URLs with Uri.Builder, add the
 * token as the api_token query parameter and read replies with a Jackson JsonParser. startVideo
 * and stopVideo temporarily extend the shared baseUrl field and restore it in finally, so other
 * calls on the same instance in the meantime would see the altered prefix. Server replies signal
 * failure through keys such as error, reasons and result, which the methods turn into
 * AuthenticationException, BadDeviceException or IOException.
 */
package com.evnolin.android.logger.service;

import android.net.Uri;
import android.util.Log;

import com.evnolin.android.ClientHttpRequest;
import com.evnolin.android.logger.Data;
import com.evnolin.android.logger.LoggableParcelable;
import com.evnolin.android.logger.SensorData;
import com.evnolin.android.logger.SessionData;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OkoriServerApi extends ServerApi {
        private static final String TAG = OkoriServerApi.class.getSimpleName();
        
        public OkoriServerApi(String baseUrl) {
                super(baseUrl, null);
        }
        public OkoriServerApi(String baseUrl, JsonFactory factory) {
                super(baseUrl, factory);
        }
        
        @Override
        public int login(String username, String password) throws AuthenticationException, IOException {
                JSONObject response = apiRawRequest(JSONObject.class, "login",
                                "username", username,
                                "password", password);
        
                try {
	        		if(response != null && response.has("api_token")) {
	        			JSONObject api_token_obj = response.getJSONObject("api_token");
	        			apiToken = api_token_obj != null ? api_token_obj.getString("token") : null;
	        		}
	        		else {
	        			apiToken = null;
	        		}                
                }
                catch (JSONException e) {
                        e.printStackTrace();
                }
                
                if (response == null) {
                        throw new IOException("Failed to login");
                } else if (!response.has("api_token")) {
                        throw new AuthenticationException();
                }
                
                return 0;
        }

 
        /**
         * Creates a session named sessionName through sess_add; a reply without datalog_session is
         * reported as AuthenticationException.
         */
        public void setSession(String sessionName) throws AuthenticationException, IOException {
        	JSONObject response = apiRequest(JSONObject.class, "sess_add", "name",sessionName);
        	if(!response.has("datalog_session")) {
    			throw new AuthenticationException();
        	}
        }
        
        /**
         * The action becomes sessionTag under baseUrl + "start/", so a base B yields B + "start/"
         * + sessionTag. Every failure is printed and swallowed, and finally restores baseUrl even
         * then.
         */
        public void startVideo(String sessionTag) throws AuthenticationException, IOException {
        	String originalBaseUrl = baseUrl;
        	try {        		        		
        		baseUrl = baseUrl + "start/";
        		JSONObject response = apiRequest(JSONObject.class, sessionTag);
        	} catch (Exception e) {        		
        		e.printStackTrace();
        	} finally {
        		baseUrl = originalBaseUrl;
        	}
        }
        /**
         * Same as startVideo with the "stop/" prefix.
         */
        public void stopVideo(String sessionTag) throws AuthenticationException, IOException {
        	String originalBaseUrl = baseUrl;
        	try {        		        		
        		baseUrl = baseUrl + "stop/";
        		JSONObject response = apiRequest(JSONObject.class, sessionTag);
        	} catch (Exception e) {        		
        		e.printStackTrace();
        	} finally {
        		baseUrl = originalBaseUrl;
        	}
        }
        
     // registers the device, then uploads its bluetooth status
        public void updateBTStatus(String btStatus, String deviceID, String phoneNumber) throws AuthenticationException, BadDeviceException, IOException {
        	// Registers deviceID and phoneNumber with dev_add. A null reply is an IOException. An
        	// error reply only has its reasons logged and still goes on to bt_set. A reply with
        	// neither error nor device is an AuthenticationException.
        	JSONObject response = apiRequest(JSONObject.class, "dev_add", "deviceid", deviceID, "phonenumber", phoneNumber);
        	if(response == null) {
        		throw new IOException("failed to upload bluetooth status");
        	}
        	else if(response.has("error")) {
        		try {
        		Log.i(TAG, "reasons: " + response.getJSONArray("reasons"));
        		JSONArray reasons = response.getJSONArray("reasons");
        		for(int i = 0; i < reasons.length(); i++) {
        			reasons.getString(i);
        		}
        		}
        		catch (JSONException e) {
        			e.printStackTrace();
                }
        	}
        	else if(!response.has("device")) {
    			throw new AuthenticationException();
        	}
		    
        	// Sends the status with bt_set. The result must be the string "true": "invalid_login"
        	// raises AuthenticationException, a missing result also does, and any other value
        	// raises BadDeviceException.
        	response = apiRequest(JSONObject.class, "bt_set", 
				                      "status", btStatus,
				                      "deviceid", deviceID); 
        	if(!response.has("result")) {
    			throw new AuthenticationException();
        	}
            try {
            	if(response.getString("result").equals("invalid_login")) {
                	 throw new AuthenticationException();
            	} else if(!response.getString("result").equals("true")) {
                 throw new BadDeviceException();
                 }
            }
            catch (JSONException e) {
            	e.printStackTrace();
            }
        	
        }
        

	    
        // uploads the basic stats used for the leaderboards
        public void uploadLeaderboardsFrontEnd(String phonenumber) throws AuthenticationException, IOException {
                String originalBaseUrl = baseUrl;
                // Sends the phone number with upload_leaderboard. The reply is not examined, and
                // every failure is printed and swallowed.
                try {                                  
                        Log.i(TAG, "FrontEndServer: baseUrl: " + baseUrl);
                        JSONObject response = apiRequest(JSONObject.class, "upload_leaderboard", "phonenumber", phonenumber);
                                
                } catch (Exception e) {                                
                        e.printStackTrace();
                } finally {
                        baseUrl = originalBaseUrl;
                }
        }
        
        // clears the leaderboards
        public void resetLeaderboard() {
        	// POSTs an empty parameter list to a fixed address, independent of baseUrl and
        	// apiToken; failures are only printed.
        	Uri.Builder b = new Uri.Builder();
    		b.encodedPath("http://leaderboard.example/web/reset");
    		URL a_url;
    		Object[] postParams = {};
    		try {
    			a_url = new URL(b.build().toString());
    			ClientHttpRequest.post(a_url, postParams);
    		} catch (MalformedURLException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
        }
        
       
        
      public void uploadLeaderboardBackEnd(String phonenumber) throws AuthenticationException, IOException {
              // Unlike the front-end upload, every failure here, I/O errors included, is turned
              // into AuthenticationException.
              try {                                  
                      JSONObject response = apiRequest(JSONObject.class, "upload_leaderboards", "phonenumber", phonenumber);
                              
              } catch (Exception e) {                                
                      e.printStackTrace();
                      throw new AuthenticationException();
              }
      }
        
        @Override
        public void storeData(Data data) throws AuthenticationException, IOException {
                LoggableParcelable parcelable = (LoggableParcelable) data.getParcelable();
                
                Uri.Builder b = new Uri.Builder();
                b.encodedPath(baseUrl);
                b.appendEncodedPath(parcelable.getStoreAction());
                b.appendQueryParameter("api_token", apiToken);
                parcelable.toPostData(parserFactory, b, null);
                // log without the query so the API token stays out of the log
                Log.i("StoreData_OkoriServerApi", b.build().getPath());
                
                JsonParser jp;
                InputStream input = null;
                if (data.getParcelable().getClass().equals(SessionData.class)) {
                	input = ClientHttpRequest.post(new URL(b.build().toString()),
                        	"data=" + Uri.encode(((SessionData)data.getParcelable()).toJson(parserFactory)));
                	jp = parserFactory.createJsonParser(input);
                } else if (data.getParcelable().getClass().equals(SensorData.class)) {
                        input = ClientHttpRequest.post(
                                        new URL(b.build().toString()),
                                        "data=" + Uri.encode(((SensorData)data.getParcelable()).getFileContents().toString())); 
                        jp = parserFactory.createJsonParser(input);
                } else {
                        jp = parserFactory.createJsonParser(new URL(b.build().toString()));
                }
                jp.nextToken();
                // A null first token means the reply body was empty.
                if(jp.getCurrentToken() == null) {
                             throw  new IOException("failed to upload data");
                }
                jp.nextToken();
                // Only a second token named result is inspected, and only the value invalid_login
                // is treated as an error.
                if(jp.getCurrentName().equals("result")) {
                                jp.nextToken();
                                if(jp.getText().equals("invalid_login")) {
				                      jp.close();
                                      throw new AuthenticationException();
                                }
                }
                jp.close();
                if (input != null) {
                        input.close();
                }
        }
        
        
        /**
         * Opens the local file and passes its stream to apiRequest as the body of a sess_att
         * request carrying session_id and content_filename. This method does not close the stream
         * itself.
         */
        public  void uploadPictOrVideo(String session_id, String sessionName, String content_type,
        							   String filename, String fullPathFileName)
        				throws AuthenticationException, IOException {        				
            	FileInputStream fs = new FileInputStream(fullPathFileName);
				
            	JSONObject response = apiRequest(JSONObject.class, "sess_att", 
                           new Object[]{"session_id", session_id,
                           "content_filename", filename}, fs);
        	
            	if(!response.has("xxxxxx")) {
        		throw new AuthenticationException();
            	}	
	        	try {   	        		 
	        		JSONObject session = response.getJSONObject("datalog_session");
	        		String name = session.getString("name");
	        	}
	        	catch (JSONException e) {
	        		e.printStackTrace();
	            }
        }

        
        @Override
        public JsonParser getData(LoggableParcelable data,
                                                          String dataId,
                                                          String[] query,
                                                          int outputLevel) throws IOException {
                Uri.Builder b = new Uri.Builder();
                b.encodedPath(baseUrl);
                b.appendEncodedPath(data.getRetrieveAction());
                // query holds name/value pairs and must have even length; an odd length throws
                // ArrayIndexOutOfBoundsException.
                for (int i = 0; i < query.length; i += 2) {
                	b.appendQueryParameter(query[i], query[i+1]);
                }
                b.appendQueryParameter("api_token", apiToken);
                // log without the query so the API token stays out of the log
                Log.i(TAG, "getData: " + b.build().getPath());
                
                JsonParser jp;
                try {
                        URL api_url;
                        api_url = new URL(b.build().toString());
                        jp = parserFactory.createJsonParser(api_url);
                } catch (ConnectException e) {
                        e.printStackTrace();
                        throw new IOException("got ConnectException");
                }
                
                return jp;
        }

		@Override
		public String uploadSession(SessionData data) {
			return null;
		}
}
