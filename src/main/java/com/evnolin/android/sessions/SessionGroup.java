/*
 * Splits a flat list of sessions into groups that share a spot id and a start date parsed with the
 * class's pattern. Groups keep the order in which each was first seen, and sessions keep their
 * input order within a group. The accessors index by group and position, and out-of-range indexes
 * throw, as the backing lists do.
 */
package com.evnolin.android.sessions;

import com.evnolin.android.logger.SessionData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SessionGroup {

	private SimpleDateFormat dateFormat = new SimpleDateFormat("mm/dd/yy");

	private ArrayList<ArrayList<SessionData>> groups = 
			new ArrayList<ArrayList<SessionData>>();

	private final int totalNumSessions;

	public SessionGroup(ArrayList<SessionData> ungroupedSessions){
		for(SessionData session : ungroupedSessions){
			placeInGroup(session);
		}
		// Equals the sum of all group sizes, because each input session is placed in exactly one
		// group.
		totalNumSessions = ungroupedSessions.size();
	}

	private void placeInGroup(SessionData session){
		boolean foundMatch = false;

		// Look for an appropriate group
		for(int i = 0; !foundMatch && i < groups.size(); i++){
			if(isMatch(session, groups.get(i))){
				groups.get(i).add(session);
				foundMatch = true;
			}
		}
		// If no appropriate group exists, make one
		if(!foundMatch){
			ArrayList<SessionData> newGroup = new ArrayList<SessionData>();
			newGroup.add(session);
			groups.add(newGroup);
		}
	}

	private boolean isMatch(SessionData s1, ArrayList<SessionData> grouping){
		// Only the group's first session is compared; every later member matched it on joining, so
		// that one stands for the whole group.
		SessionData s2 = grouping.get(0);

		return (s1.getSpotId().equals(s2.getSpotId()) &&
				stringToDate(s1.getStartDate()).equals(stringToDate(s2.getStartDate())));
	}

	private Date stringToDate(String date){
		Date result;

		try {
			result = dateFormat.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
			result = null;
		}
		
		return result;
	}

	public SessionData get(int group, int position){
		return groups.get(group).get(position);
	}

	public int getNumGroups(){
		return groups.size();
	}

	public int getNumSessions(int groupId){
		return groups.get(groupId).size();
	}

	public int getTotalNumberSessions(){
		return totalNumSessions;
	}

}
