package com.evnolin.android.logger.service;

import com.evnolin.android.logger.Data;

interface DataLogger {
	void logData(in Data data);
	Data getData(String dataId, String retrieveClass, in String[] values, boolean forceUpdate, long ttl, int level);
	void removeData(String dataId);
	void start();
	void stop();
	void finishSession(in Data session);
	void setRecording(in Data session);
	List<Data> getLocalSessions(int level);
	void addSession(String spot, String spot_id, String sport, String sport_id);
	void rateSpot(String spotName, float rating);
	int login(String username, String password);
	void logout();
}
