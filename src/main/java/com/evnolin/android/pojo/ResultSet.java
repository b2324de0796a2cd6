/*
 * Generic paged reply. The paging getters read Info, so Info must be present; Results holds the
 * current page.
 */
package com.evnolin.android.pojo;

import com.evnolin.android.paginator.Paginated;

import java.util.ArrayList;
import java.util.Collection;

public class ResultSet <T> implements Paginated<T>{

	public InfoData Info;
	public ArrayList<T> Results;
	
	public int getResultsPerPage(){
		return Info.ResultsPerPage;
	}

	public int getTotalPages(){
		return Info.TotalPages;
	}
	
	public int getTotalRecords(){
		return Info.TotalRecords;
	}
	
	public Collection<T> getResults(){
		return Results;
	}
	
	public String toString(){
		return "PaginatedData [Info=" + Info + ", Results=" + Results + "]";
	}
}
