/*
 * Paging counts that the server reports alongside a result list.
 */
package com.evnolin.android.pojo;

public class InfoData{
	public int ResultsPerPage;
	public int TotalPages;
	public int TotalRecords;
	
	public String toString(){
		return "InfoData [ResultsPerPage=" + ResultsPerPage + 
				", TotalPages=" + TotalPages + 
				", TotalRecords=" + TotalRecords + "]";
	}
}
