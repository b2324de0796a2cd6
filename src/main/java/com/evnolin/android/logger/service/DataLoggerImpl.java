package com.evnolin.android.logger.service;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.RemoteException;
import android.util.Log;

import com.evnolin.android.logger.AuthenticationExceptionData;
import com.evnolin.android.logger.BugReportData;
import com.evnolin.android.logger.Data;
import com.evnolin.android.logger.LoggableParcelable;
import com.evnolin.android.logger.RecorderClient;
import com.evnolin.android.logger.SessionData;
import com.evnolin.android.logger.service.ServerApi.AuthenticationException;
import com.evnolin.android.utils.PhotoUploader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * Implementation of the {@link DataLogger} interface.
 * This class maintains a cache of retrieved and locally logged data. Data that is not
 * deleteable is never removed (even beyond its TTL) while deleteable data will be removed
 * once the current TTL associated with a data item has been exceeded. 
 *
 */
public class DataLoggerImpl extends DataLogger.Stub {

	public static final String SESSIONS_DIRECTORY = "/sdcard/evnolin/sessions/";
	public static final String DATA_DIRECTORY = "/sdcard/evnolin/cachedData/";
	public static final int USE_DEFAULT_TTL = -1;
	public static final int DEFAULT_TTL = 60000;

	/**
	 * Shared by all requests. It is cleared after each successful parse, and on a
	 * NullPointerException it is handed as it stands to the bug report.
	 */
	public static final Stack<StringBuffer> JsonParseStack = new Stack<StringBuffer>();

	private static final JsonFactory jsonFactory = new JsonFactory();

	// The cache and the list of local sessions
	private List<Data> cachedData;
	private final List<Data> localSessions;

	private DataMonitor dataMonitor;
	private PhotoUploader photoUploader;

	private String username;
	private String password;

	private RecorderClient recorder;

	// The Hook It! service api being wrapped by this implementation
	private ServerApi serverApi;

	// The number of clients connected to this binder
	private int clientCount;

	private final Resources resources; 

	/**
	 * Constructor to create a new DataLoggerImpl
	 * @param writeToSd	whether data should be stored on the SD card (currently not used)
	 * @param username	The Hook-It! user name
	 * @param password	The Hook-It! password
	 * @param baseUrl	The base url of the Hook-It! service
	 * @param uploadable whether data should be uploadable by default (currently not used)
	 * @param preferences	The shared preferences to use for this logger 
	 */
	public DataLoggerImpl (boolean writeToSd, String username, String password, String baseUrl, boolean uploadable,
			SharedPreferences preferences, Resources resources, RecorderClient recorder, PhotoUploader photoUploader) {

		// Set the recorder
		this.recorder = recorder;

		// Create the cache and the session list
		cachedData = Collections.synchronizedList(new LinkedList<Data>());
		// Both lists are synchronized wrappers, so every iteration over them must hold the list's
		// own lock, as the loops below do.
		localSessions = Collections.synchronizedList(new LinkedList<Data>());
		
		// Create the cache manager (deletes data too old)
		dataMonitor = new DataMonitor();

		// The monitor thread keeps running while this is non-zero or while the cache still holds
		// data.
		clientCount = 1;

		serverApi = new EvnolinServerApi(baseUrl, jsonFactory, preferences, resources);

		this.username = username;
		this.password = password;
		this.resources = resources;
		this.photoUploader = photoUploader;
		
		// The storage directories are created here because later writeToFile calls write into
		// them.
		File directory = new File(DATA_DIRECTORY);
		if(!directory.isDirectory()) {
			directory.mkdirs();
		}
		directory = new File(SESSIONS_DIRECTORY);
		if(!directory.isDirectory()) {
			directory.mkdirs();
		}

		// Retrieve any saved data that needs to be in the cache
		retrieveData(new File(DATA_DIRECTORY), cachedData);
		// Both lists are filled before start(), so the monitor's first pass already sees saved
		// sessions and cached data.
		retrieveData(new File(SESSIONS_DIRECTORY), localSessions);

		start();
	}

	/**
	 * Loads each file in the directory as one Data item, from the last name to the first. A file
	 * that is not valid JSON is deleted only if its name contains "pic". An I/O failure leaves the
	 * file in place, and any other exception deletes it. A null listing only logs.
	 */
	private final void retrieveData(File directory, List<Data> dataList) {
		String[] fileNames = directory.list();
		if(fileNames == null) {
			Log.i(getClass().getCanonicalName(), "no files found in " + directory.getAbsolutePath());
		} else {
			for(int i = fileNames.length - 1; i > -1; i--) {
				try {
					JsonParser jsonParser = jsonFactory.createJsonParser(new File(directory, fileNames[i]));
					Data temp = Data.readFromFile(jsonParser);
					jsonParser.close();
					dataList.add(temp);
					Log.i(getClass().getCanonicalName(), "retrieved saved data from file " + fileNames[i]);
				} catch (JsonParseException e) {
					if(fileNames[i].contains("pic")) {
						File file = new File(directory, fileNames[i]);
						file.delete();
					}
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					Log.w(getClass().getCanonicalName(), "deleting file: " + fileNames[i]);
					Log.w(getClass().getCanonicalName(), "the exception was: " + e.getLocalizedMessage());
					File file = new File(directory, fileNames[i]);
					file.delete();
				}
			}
		}
	}

	/**
	 * @return the count of the number of clients connected to this DataLogger
	 */
	public int getClientCount() {
		return clientCount;
	}

	/**
	 * Sets the client count for this DataLogger
	 * @param clientCount the number of clients connected to this DataLogger
	 */
	public void setClientCount(int clientCount) {
		this.clientCount = clientCount;
	}

	public void setBaseUrl (String baseUrl) {
		serverApi.setBaseUrl(baseUrl);
	}

	@Override
	public void logData(final Data data) {
		// A time of death of 0 means the item never expires. Items already past their time of
		// death are dropped without being cached.
		if(data.getTimeOfDeath() > System.currentTimeMillis() || data.getTimeOfDeath() == 0) {

			// Replacing keeps one entry per identifier, and the new item always goes to the end of
			// the list.
			int index = indexInCache(data.getIdentifier());
			if(index > -1) {
				Log.w("EvnoLin.DataLogger", "Data " + data.getIdentifier() + " overwrites existing data");
				cachedData.remove(index);
			}
			// Only file-backed or non-deleteable items are written to disk, so only these are
			// restored by retrieveData after a restart.
			if(data.isFileBacked() || !data.isDeleteable()) {
				data.writeToFile(DATA_DIRECTORY, jsonFactory);
			}
			cachedData.add(data);
			Log.i("EvnoLin.DataLogger", "Added data " + data.getIdentifier() + " to cache");
		} else {
			Log.i("EvnoLin.DataLogger", "Ignoring stale data " + data.getIdentifier() + ", " + data.getTimeOfDeath());
		}
	}

	@Override
	public Data getData(String dataId, String retrieveClass, String[] values, boolean forceUpdate, long ttl, int level) {
		System.out.println("LOOK: Requesting " + dataId);
		Data result = null;
		synchronized (cachedData) {
			for(Data data : cachedData) {
				if(data.getIdentifier().equals(dataId)) {
					// The first entry with a matching identifier decides the result. If its output
					// level is below the requested level, the result stays null.
					if(level <= data.getOutputLevel()) {
						result = data;
					}						  
					break;
				}
			}		
		}
		// Without forceUpdate the cached result is returned as it is, possibly null. With it, the
		// server is asked only when nothing usable is cached, or when the cached item is
		// non-deleteable and has expired.
		if(forceUpdate) {
			if(result == null ||
					(!result.isDeleteable() &&
							result.getTimeOfDeath() < System.currentTimeMillis() &&
							result.getTimeOfDeath() != 0)) {
				try {
					Data temp = requestData(dataId, retrieveClass, values, true, ttl, level);			
					if(temp != null) {
						System.out.println("LOOK: result not equal to null");
						logData(temp);
						result = temp;
					}
				} catch (AuthenticationException e) {
					e.printStackTrace();
					// On authentication failure the caller gets a Data wrapping
					// AuthenticationExceptionData instead of null. This marker is not cached.
					result = new Data(new AuthenticationExceptionData(), "", "", 0L);
				}
			} else {
				// result is non-null here because the null case took the other branch.
				result.setCurrentOutputLevel(level);				
			}
		}
		return result;
	}

	/**
	 * Returns the index of the last entry with this identifier, or -1 if there is none.
	 */
	private int indexInCache(String dataId) {
		int result = -1;
		synchronized (cachedData) {
			for(int i = cachedData.size() - 1; i > -1; i--) {
				if(cachedData.get(i).getIdentifier().equals(dataId)) {
					result = i;
					break;
				}
			}
		}
		return result;
	}

	@Override
	public void removeData (String dataId) {
		// The lock is held across the lookup and the removal so the index cannot go stale. The
		// nested lock taken in indexInCache is re-entrant.
		synchronized (cachedData) {
			int index = indexInCache(dataId);
			if(index > -1) {
				cachedData.remove(index);
			}
		}
	}

	@Override
	public void start() {
		dataMonitor.start();
	}

	@Override
	public void stop() {
		// Wakes the monitor, which then ends; the platform does not support Thread.stop.
		dataMonitor.interrupt();
	}

	/**
	 * Every 20 s it uploads finished sessions, removes expired deleteable items and uploads
	 * pending items. It exits once the cache is empty and clientCount is 0, or when stop() wakes it.
	 */
	private class DataMonitor extends Thread {

		private static final long CACHE_UPDATE_DELAY = 20000;

		@Override
		public void run() {
			List<Data> toDelete = new ArrayList<Data>();
			Data data;
			while(!cachedData.isEmpty() || clientCount != 0) {

				Log.v("EvnoLin.DataLogger", cachedData.toString());

				toDelete.clear();
				synchronized (localSessions) {
					for(int i = 0, next = 0, size = localSessions.size(); i < size; i++) {
						// Reads the first session not passed over yet: each successful upload
						// removes it, which moves the following session to that index.
						data = localSessions.get(next);
						System.out.println("LOOK: session " + data.getIdentifier() + " is uploadable? " + data.isUploadable());

						if(data.isUploadable()) {
							String sessionID = serverApi.uploadSession((SessionData)data.getParcelable());
							((SessionData)data.getParcelable()).setSessionId(sessionID);
							// A null session ID means the upload failed. The pass stops, leaving
							// this and later sessions for the next cycle.
							if(sessionID != null) {
								ArrayList<String> offlinePhotos = ((SessionData)data.getParcelable()).getPhotoPaths();
								// Photo failures are only logged. The session is still removed and
								// its file deleted.
								for(int photoIndex = offlinePhotos.size() - 1; photoIndex >= 0; photoIndex--) {
									try {
										photoUploader.uploadSessionPhoto(offlinePhotos.get(photoIndex),
												serverApi.getMemberID(),
												((SessionData)data.getParcelable()).getSessionId());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								localSessions.remove(next);
								File file = new File(SESSIONS_DIRECTORY + data.getFileName());
								if(file.exists()) {
									file.delete();
								}
							} else {
								break;
							}
						} else {
							// A session not finished yet (never saved) does not hold up the others.
							next++;
						}
					}
				}

				synchronized (cachedData) {
					// Expired items are collected in toDelete and removed after the loop, because
					// removing them while iterating by index would shift the indices.
					for(int i = 0, size = cachedData.size(); i < size; i++) {
						data = cachedData.get(i);
						// Expired non-deleteable items stay in memory and on disk. Expired items
						// are never uploaded.
						if(data.getTimeOfDeath() < System.currentTimeMillis() &&
								data.getTimeOfDeath() != 0) {
							Log.w("EvnoLin.DataLogger", "Data " + data.getIdentifier() + " exceeded TTL");
							if(data.isDeleteable()) {
								toDelete.add(data);
								File file = new File(DATA_DIRECTORY + data.getFileName());
								if(file.exists()) {
									file.delete();
								}
								Log.w("EvnoLin.DataLogger", "Actually removing data " + data.getIdentifier());
							}
						} else if(data.isUploadable()) {
							// On failure the uploadable flag stays set, so the item is retried
							// next cycle.
							boolean failed = uploadData(data, true) ? false : true;							
							data.setUploadable(failed);
							if(!failed) {
								if(data.isFileBacked() || !data.isDeleteable()) {
									// After a successful upload the persisted copy is removed and
									// the item becomes deleteable, so it later expires like
									// ordinary cache data.
									File file = new File(DATA_DIRECTORY + data.getIdentifier() + ".cache");
									if(file.exists()) {
										file.delete();
									}
								}
								data.setDeleteable(true);
							}
							if(failed) {
								Log.w("EvnoLin.DataLogger", "Data " + data.getIdentifier() + " failed to upload");
							}
						}
					}
					cachedData.removeAll(toDelete);
				}

				try {
					sleep(CACHE_UPDATE_DELAY);
				} catch (InterruptedException e) {
					// Only stop() interrupts the monitor.
					return;
				}
			}
		}
	}

	/**
	 * On an authentication failure it logs in once and retries. Passing false on the retry limits
	 * recursion to one level. Any failure returns false.
	 */
	private final boolean uploadData(Data data, boolean retry) {
		boolean result = false;
		Log.i("EvnoLin.DataLogger", "Uploading Data " + data.getIdentifier() + " to server");
		try {
			serverApi.storeData(data);
			result = true;
		} catch (AuthenticationException e) {
			if(retry) {
				try {
					serverApi.login(username, password);
					result = uploadData(data, false);
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (AuthenticationException e1) {
					e1.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The retrieve class is created reflectively and needs an accessible no-argument constructor.
	 * Returns null if it cannot be created, has no retrieve action, or I/O fails, or if the
	 * re-login fails. A second authentication failure is thrown to the caller.
	 */
	private final Data requestData(String dataId, String retrieve, String[] actionValues, boolean retry, long ttl, int level) throws AuthenticationException {
		Log.i("EvnoLin.DataLogger", "Requesting Data " + dataId + " at level " + level + " from server");
		LoggableParcelable parcelable = null;
		try {
			parcelable = (LoggableParcelable) Class.forName(retrieve).newInstance();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		if(parcelable != null) {
			try {
				if(parcelable.getRetrieveAction() == null) {
					return null;
				}
				JsonParser parser = serverApi.getData(parcelable, dataId, actionValues, level);
				parcelable.fromPostData(parser);
				parser.close();
				JsonParseStack.clear();
				// A negative ttl, such as USE_DEFAULT_TTL (-1), selects the parcelable's default
				// TTL.
				return ttl < 0 ? new Data(parcelable, dataId, username, parcelable.getDefaultTTL(), false, level) : new Data(parcelable, dataId, username, ttl, false, level);
			} catch (AuthenticationException e) {
				if(retry) {
					try {
						serverApi.login(username, password);
						return requestData(dataId, retrieve, actionValues, false, ttl, level);
					} catch (IOException e1) {
						e1.printStackTrace();
					} catch (AuthenticationException e1) {
						e1.printStackTrace();
					}
				} else {
					throw new AuthenticationException();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				// A NullPointerException while parsing is recorded as a bug report together with
				// the parse stack, and then queued through logData.
				BugReportData bugreport = new BugReportData(parcelable.getClass().getName(), e, JsonParseStack, resources);
				bugreport.logTrace();
				logData(new Data(bugreport, "bug report-" + System.currentTimeMillis(), username, bugreport.getDefaultTTL(), true, false));
			}
		}
		return null;
	}

	@Override
	public void finishSession(Data session) throws RemoteException {
		// Marking the session uploadable lets the monitor send it on its next cycle.
		session.setUploadable(true);
		setRecording(session);
	}

	@Override
	public void setRecording(Data session) throws RemoteException {
		int i, size;
		// The lock keeps the monitor from uploading and removing a session while this searches.
		synchronized (localSessions) {
			i = size = localSessions.size();
			System.out.println("LOOK: currently we have " + size + " sessions");
			// Searches from newest to oldest. i reaches -1 only when no match was found.
			for(i--; i > -1; i--) {
				Data temp = localSessions.get(i);
				System.out.println(temp.getIdentifier() + " == " + session.getIdentifier());
				if(temp.getIdentifier().equals(session.getIdentifier())) {
					((SessionData)session.getParcelable()).setRecording(((SessionData)temp.getParcelable()).getRecording());
					localSessions.set(i, session);
					System.out.println("LOOK: decided to update session");
					break;
				}
			}
			if(i == -1) {
				localSessions.add(session);
			}
		}
		// Written to disk in both cases, so the session survives a restart.
		session.writeToFile(SESSIONS_DIRECTORY, jsonFactory);
		Log.i("EvnoLin.DataLogger", "Received session with " + ((SessionData)session.getParcelable()).getRecording().size() + " recorded points");
	}

	@Override
	public List<Data> getLocalSessions(int level) {
		synchronized (localSessions) {
			for(int i = localSessions.size() - 1; i > -1; i--) {
				System.out.println("LOOK: sending back session with name " + ((SessionData)localSessions.get(i).getParcelable()).getName());
				localSessions.get(i).setCurrentOutputLevel(level);
			}
		}
		// Returns the live synchronized list, with the output level set on every element.
		return localSessions;
	}

	@Override
	public void addSession(String spot, String spot_id, String sport, String sport_id) throws RemoteException {
		SessionData temp = new SessionData(spot, spot_id, sport, sport_id);
		Log.i("EvnoLin.DataLogger", "Adding session " + temp.getName() + " and sending it to the data logger");

		recorder.setSession(new Data(temp, "session-"+System.currentTimeMillis(), "", 0L, false, 4));
	}

	@Override
	public void rateSpot(String spotName, float rating) {

	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setUploadable(boolean uploadable) {

	}

	@Override
	public int login(String username, String password) {
		// Returns -1 if login throws.
		int result = -1;
		try {
			result = serverApi.login(username, password);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private final String formatTime(long timeMilliseconds) {
		SimpleDateFormat form = new SimpleDateFormat("yyyyMMdd_HHmmss_Z");

		Date acquiredDate = new Date();

		return form.format(acquiredDate);
	}

	@Override
	public void logout() {

		// Only the cache is cleared. Local sessions and the files on disk remain.
		cachedData.clear();

	}
}
