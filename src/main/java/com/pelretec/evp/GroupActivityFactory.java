/*
 * Builds the Intent that opens a place group, choosing the activity from the configured group view
 * style. The square-with-map style always uses GroupActivity. Any other style first tries to load
 * a class named "PlacesActivity" by reflection and falls back to GroupActivity if it is missing.
 * The group auto id and unique id are then attached as the "content_autoid" and "module" extras.
 */
package com.pelretec.evp;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.pelretec.evp.activities.GroupActivity;
import com.pelretec.panda.PandaConfiguration;

public class GroupActivityFactory {

	public static Intent groupActivityControllerForGroup(Activity context, int groupAutoId, String unique_id)
	{
		Intent activityController = null;
		Class placeAc;
		PandaConfiguration.PandaGroupViewStyle type = PandaConfiguration.getInstance(context.getApplicationContext()).groupViewStyle();
		
		switch (type) {
		case PandaGroupViewStyleSquareWithMap:
			activityController = new Intent(context, GroupActivity.class);
			break;
			
		default:
			try 
			{
				// The break inside try exits the switch on success, so the fallback assignment
				// below runs only after ClassNotFoundException.
				placeAc = Class.forName("PlacesActivity");
				activityController = new Intent(context, placeAc);
				break;
			} 
			catch (ClassNotFoundException e) 
			{
				Log.w("GroupActivityFactory", "Places Activity not implemented yet, defaulting to Square with map");
			}
			
			activityController = new Intent(context, GroupActivity.class);
			break;
		}		
		
		if(activityController != null)
		{
			activityController.putExtra("content_autoid", groupAutoId);
			activityController.putExtra("module", unique_id);
		}
		return activityController;
	}
}
