/*
 * Wraps one string result: create stores the value unchanged and getValue returns it.
 */
package com.vellevio.android.httplibrary.request.sharedprojects.DataCollection;

public class ResendInviteResponse {

	String value;
	
	public String getValue()
	{
		
		return value;
	}
	public static ResendInviteResponse create(String value){
		
		ResendInviteResponse p = new ResendInviteResponse();
		p.value = value;
		return p;
	}
	
}
