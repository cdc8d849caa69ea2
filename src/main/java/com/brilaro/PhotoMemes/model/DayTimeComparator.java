/*
 * Orders JSON objects ascending by "day" and then by "time", reading a missing field as 0, so
 * collections of JSONObject can be sorted through the raw Comparator interface.
 */
package com.brilaro.PhotoMemes.model;

import java.util.Comparator;

import org.json.JSONObject;

class DayTimeComparator implements Comparator
{
	final MediaUrlBuilder mediaUrls;
	
	DayTimeComparator(MediaUrlBuilder objectMediaUrls)
	{
		mediaUrls = objectMediaUrls;
	}
	
	public int compareDayTime(JSONObject objX, JSONObject objY)
	{
	    // ret starts at -1, so the two empty less-than branches fall through and return -1; for
	    // example, equal days with times 10 and 20 give -1.
	    int day2 = 0, ret = -1;
	    final int day1 = objX.optInt("day", 0);
	    final int time1 = objX.optInt("time", 0);
	    final int time2;
	    
	    day2 = objY.optInt("day", 0);
	    time2 = objY.optInt("time", 0);
	    if(day1 < day2)
	    {
	        // x sorts before y
	    }
	    else if(day1 > day2)
	    {
	        // x sorts after y
	        return 1;
	    }
	    else if(time1 < time2)
	    {
	    }
	    else if(time1 > time2)
	    {
	    	return 1;
	    }
	    else
	    {
	    	ret = 0;
	    }
	    return ret;
	}
	
	@Override
	public int compare(Object object1, Object object2)
	{
		return compareDayTime((JSONObject)object1, (JSONObject)object2);
	}

}
