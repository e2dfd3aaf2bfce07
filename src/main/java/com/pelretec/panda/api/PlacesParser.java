/*
 * Stores the place_groups, places and routes arrays of a section's JSON as rows through ORMLite
 * DAOs, then links them to each other and to modules. Each parse method builds entities with Gson
 * plus hand-read fields and saves them. It then keeps them in in-memory maps and deletes rows of
 * the same section that the JSON no longer lists. The connect methods re-read the JSON and resolve
 * references only through those maps, so the parse methods must run on the same instance first.
 * parseRoutes reads the group map, so parsePlaceGroups comes before it.
 */
package com.pelretec.panda.api;

import android.text.TextUtils;

import com.pelretec.panda.model.GroupGroupLink;
import com.pelretec.panda.model.GroupGroupLinkDaoImpl;
import com.pelretec.panda.model.Icon;
import com.pelretec.panda.model.IconDaoImpl;
import com.pelretec.panda.model.Image;
import com.pelretec.panda.model.ImageDaoImpl;
import com.pelretec.panda.model.ModuleGroupLink;
import com.pelretec.panda.model.ModuleGroupLinkDaoImpl;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceDaoImpl;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.PlaceGroupDaoImpl;
import com.pelretec.panda.model.PlaceGroupImage;
import com.pelretec.panda.model.PlaceGroupImageDaoImpl;
import com.pelretec.panda.model.PlaceGroupLink;
import com.pelretec.panda.model.PlaceGroupLinkDaoImpl;
import com.pelretec.panda.model.PlaceImage;
import com.pelretec.panda.model.PlaceImageDaoImpl;
import com.pelretec.panda.model.Route;
import com.pelretec.panda.model.RouteDao;
import com.pelretec.panda.model.TTModule;
import com.pelretec.panda.model.TTSection;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance carries the lookup maps and the key scheme across every call, so a new instance
 * starts with empty maps and no scheme.
 */
public class PlacesParser {

	/**
	 * Supplies the category lookup and the shared image creation used for group and place images.
	 */
	private PandaObjectParser mParser;
	private PandaDbHelper mDbHelper = null;
	private Gson mGsonParser;
		
	/**
	 * Entities saved so far. Groups and places are keyed by uid/uuid or by their numeric id as
	 * text, depending on idColumnPlaceGroups; routes are always keyed by uuid. This class never
	 * clears them, so they build up over every section parsed by the same instance.
	 */
	private Map<String, Place> places = new HashMap<String, Place>();
	private Map<String, PlaceGroup> placeGroups = new HashMap<String, PlaceGroup>();
	private Map<String, Route> routes = new HashMap<String, Route>();
		
	private PlaceGroupDaoImpl placeGroupDao;
	private IconDaoImpl iconDao;
	private ImageDaoImpl imageDao;
	private PlaceDaoImpl placeDao;
	private PlaceImageDaoImpl placeImageDao;
	private RouteDao routeDao;
	private PlaceGroupLinkDaoImpl placeGroupLinkDao;
	private ModuleGroupLinkDaoImpl moduleGroupLinkDao;
	private GroupGroupLinkDaoImpl groupGroupLinkDao;
	private PlaceGroupImageDaoImpl placeGroupImageDao ;
	
	/**
	 * Holds "uid" or "id" once set. parsePlaceGroups sets it from the first group object, or
	 * parsePlaces does if no group came first. It never changes afterwards, so later sections are
	 * read with the same scheme; createOrUpdateRoute and the connect methods need it already set.
	 */
	private String idColumnPlaceGroups;
	
	
	/**
	 * Fetches every DAO once, so all methods share the same DAO instances whose auto-commit they
	 * toggle.
	 */
	PlacesParser(PandaObjectParser parser, PandaDbHelper dbHelper, Gson gsonParser) {
		mParser = parser;
		mDbHelper = dbHelper;
		mGsonParser = gsonParser;
		placeGroupDao = mDbHelper.getPlaceGroupDao();
		iconDao = mDbHelper.getIconDao();
		imageDao = mDbHelper.getImageDao();
		placeDao = mDbHelper.getPlaceDao();
		placeImageDao = mDbHelper.getPlaceImageDao();
		
		routeDao = mDbHelper.getRouteDao();
		placeGroupLinkDao = mDbHelper.getPlaceGroupLinkDao();
		moduleGroupLinkDao = mDbHelper.getModuleGroupLinkDao();
		groupGroupLinkDao = mDbHelper.getGroupGroupLinkDao();
		placeGroupImageDao = mDbHelper.getGroupedGroupImageDao();
	}

	/**
	 * Saves each object of place_groups and records it in placeGroups. It then deletes every group
	 * of this section whose _id was not produced in this run, so the table follows the JSON. When
	 * section or the array is null, only the auto-commit toggle happens.
	 */
	void parsePlaceGroups(JSONObject sectionObject, TTSection section) throws SQLException {
		// Auto-commit stays off for the writes through this DAO until it is switched back on at
		// the end, so they are committed together.
		placeGroupDao.setAutoCommit(false);
		
		final JSONArray placeGroupsArray = sectionObject.optJSONArray("place_groups");
		
		if(section != null && placeGroupsArray != null) {
			List<Integer> itemsToKeep = new ArrayList<Integer>(); 
		    for(int i = 0; i < placeGroupsArray.length(); i++) {
		    	JSONObject placeGroupObject = placeGroupsArray.optJSONObject(i);
		    	
		    	if (placeGroupObject != null) {
		    		// The first group object decides the key scheme: a uid field gives "uid",
		    		// otherwise "id". Later objects of the other kind are still keyed by that
		    		// first choice.
		    		if (idColumnPlaceGroups == null) {
			    		String placeGroupUID = placeGroupObject.optString("uid", null);
			    		if (placeGroupUID != null) {
			    			idColumnPlaceGroups = "uid";
			    		} else {
			    			idColumnPlaceGroups = "id";
			    		}
			    	}
		   
		    		// Null only when Gson rejects the object. Such entries are neither mapped nor
		    		// kept, so a row stored for them earlier is removed by the delete below.
		    		final PlaceGroup createdOrUpdatedPlaceGroup = createOrUpdatePlaceGroup(placeGroupObject, section);
		    		if (createdOrUpdatedPlaceGroup != null) {
		    			if (idColumnPlaceGroups.equals("uid")) {
		    				placeGroups.put(createdOrUpdatedPlaceGroup.uid, createdOrUpdatedPlaceGroup);
		    			} else {
		    				// In id mode, a group with id 7 is stored under "7", the same text
		    				// form the connect methods build with "" + id.
		    				placeGroups.put("" + createdOrUpdatedPlaceGroup.id, createdOrUpdatedPlaceGroup);
		    			}
		    			itemsToKeep.add(createdOrUpdatedPlaceGroup._id);
		    		}
		    	}
		    }
		    
		    // Removes groups of this section that this run did not save, such as a group no longer
		    // present in the JSON.
		    DeleteBuilder<PlaceGroup, Integer> deleteBuilder = placeGroupDao.deleteBuilder();
		    deleteBuilder.where().eq("section", section._id).and().notIn("_id", itemsToKeep);
		    deleteBuilder.delete();
		}
		
		placeGroupDao.setAutoCommit(true);
	}
	
	/**
	 * Follows the same pattern as parsePlaceGroups for the places array. A place that has a uuid
	 * gets its 1-based array position as id; each place goes into places, and stale places of the
	 * section are deleted.
	 */
	void parsePlaces(JSONObject sectionObject, TTSection section) throws SQLException {
		placeDao.setAutoCommit(false);
		
		JSONArray placesArray = sectionObject.optJSONArray("places");
		
		if (section != null && placesArray != null) {
			List<Integer> itemsToKeep = new ArrayList<Integer>(); 
			
		    for(int i = 0; i < placesArray.length(); i++) {
		    	JSONObject placeObject = placesArray.optJSONObject(i);
		    	if (placeObject != null) {
			    	Place createdOrUpdatedPlace = createOrUpdatePlace(placeObject, i+1, section);
			    	if (createdOrUpdatedPlace != null) {
			    		// Only if no place group set the scheme earlier does the first saved place
			    		// decide it, from its JSON uid field.
			    		if (this.idColumnPlaceGroups == null) {
				    		String placeUID = placeObject.optString("uid", null);
				    		if (placeUID != null) {
				    			idColumnPlaceGroups = "uid";
				    		} else {
				    			idColumnPlaceGroups = "id";
				    		}
				    	}
			    		if (idColumnPlaceGroups.equals("uid")) {
			    			// In uid mode, places are keyed by uuid, which is what a group's
			    			// places array is matched against in connectPlacesAndGroups.
			    			places.put(createdOrUpdatedPlace.uuid, createdOrUpdatedPlace);
			    		} else {
			    			places.put("" + createdOrUpdatedPlace.id, createdOrUpdatedPlace);
			    		}
			    		
			    		itemsToKeep.add(createdOrUpdatedPlace._id);
			    	}
		    	}
		    }
		    
		    DeleteBuilder<Place, Integer> deleteBuilder = placeDao.deleteBuilder();
		    deleteBuilder.where().eq("section", section._id).and().notIn("_id", itemsToKeep);
		    deleteBuilder.delete();
		}
		
		placeDao.setAutoCommit(true);
	}
	
	/**
	 * Runs the same save-then-prune cycle for routes. A route's id is its 0-based array position.
	 * Its group comes from the placeGroups map, so groups must already be parsed.
	 */
	void parseRoutes(JSONObject sectionObject, TTSection section) throws SQLException {
		routeDao.setAutoCommit(false);
		
		final JSONArray routesArray = sectionObject.optJSONArray("routes");
		
		if (section != null && routesArray != null) {
		    
			List<Integer> itemsToKeeep = new ArrayList<Integer>(); 
		    
			for(int i = 0; i < routesArray.length(); i++) {
		    	JSONObject routeObject = routesArray.optJSONObject(i);
		    	if (routeObject != null) {
		    		Route createdOrUpdatedRoute = createOrUpdateRoute(routeObject, i, section);
		    		if (createdOrUpdatedRoute != null) {
		    			// The "" + prefix turns a null uuid into the key "null".
		    			routes.put("" + createdOrUpdatedRoute.uuid, createdOrUpdatedRoute);
		    			
		    			itemsToKeeep.add(createdOrUpdatedRoute._id);
		    		}
		    	}
		    }
			
			DeleteBuilder<Route, Integer> deleteBuilder = routeDao.deleteBuilder();
			deleteBuilder.where().eq("section", section._id).and().notIn("_id", itemsToKeeep);
		    deleteBuilder.delete();
		}
	    
		routeDao.setAutoCommit(true);
	}
	
	/**
	 * Re-reads place_groups and links each known group to the places its places array names, with
	 * 1-based order. In id mode it also gives each route named in the group's routes array that
	 * group and saves the route again. References not found in the maps are skipped without a
	 * message.
	 */
	void connectPlacesAndGroups(JSONObject sectionObject) throws SQLException {
		placeGroupLinkDao.setAutoCommit(false);
		
		final JSONArray placeGroupsArray = sectionObject.optJSONArray("place_groups");
		
		if(placeGroupsArray != null) {
		    for(int i = 0; i < placeGroupsArray.length(); i++) {
		    	JSONObject placeGroupObject = placeGroupsArray.optJSONObject(i);
    			if (placeGroupObject != null) {
		    		// In uid mode, group and place references are strings matched against the
		    		// uid/uuid keys.
		    		if (idColumnPlaceGroups.equals("uid")) {
		    			String placeGroupUID = placeGroupObject.optString("uid", null);
			    		
			    		PlaceGroup existingPlaceGroup = this.placeGroups.get(placeGroupUID);
			    		if (existingPlaceGroup != null) {
			    			final JSONArray placeGroupPlacesArray = placeGroupObject.optJSONArray("places");
			    			if (placeGroupPlacesArray != null) {
			    				for(int j = 0; j < placeGroupPlacesArray.length(); j++) {
			    					// A missing entry becomes null and finds nothing in the map.
			    					String placeId = placeGroupPlacesArray.optString(j, null);
			    					Place existingPlace = places.get(placeId);
			        				if (existingPlace != null) {
				    					createOrUpdatePlaceGroupLink(existingPlace, existingPlaceGroup, j+1);
			        				}
			    				}
			    			}
			    		}
		    			
		    		} else {
		    			// -1 stands for a missing or non-numeric id and skips the group.
		    			int placeGroupID = placeGroupObject.optInt("id", -1);
			    		if (placeGroupID > -1) {
			    			PlaceGroup existingPlaceGroup = placeGroups.get("" + placeGroupID);
		    				if (existingPlaceGroup != null) {
		    					final JSONArray placeGroupPlacesArray = placeGroupObject.optJSONArray("places");
				    			if (placeGroupPlacesArray != null) {
				    				for(int j = 0; j < placeGroupPlacesArray.length(); j++) {
				    					// A non-numeric entry becomes -1 and is looked up as "-1".
				    					int placeId = placeGroupPlacesArray.optInt(j, -1);
				    					Place existingPlace = places.get("" + placeId);
				        				if (existingPlace != null) {
					    					createOrUpdatePlaceGroupLink(existingPlace, existingPlaceGroup, j+1);
				        				}
				    				}
				    			}
		    				
			    				final JSONArray groupRoutesArray = placeGroupObject.optJSONArray("routes");
				    			if (groupRoutesArray != null) {
				    				for(int j = 0; j < groupRoutesArray.length(); j++) {
				    					String routeUUID = groupRoutesArray.optString(j, null);
				    					if (routeUUID != null) {
					    					Route existingRoute = routes.get(routeUUID);
					        				if (existingRoute != null) {
					        					// A route listed under a group takes that group,
					        					// replacing any group set from the route's own
					        					// groups array in createOrUpdateRoute. A failed save
					        					// is only logged.
					        					existingRoute.group = existingPlaceGroup;
					        					try {
													routeDao.createOrUpdate(existingRoute);
												} catch (SQLException e) {
													e.printStackTrace();
												}
					        				}
				    					}
				    				}
				    			}
		    				}
				    			
			    		}
			    		
		    		}
		    	}
		    }
		}
		
		placeGroupLinkDao.setAutoCommit(true);
	}
	
	/**
	 * Builds the parent/child group tree. For each known group, every entry of its own
	 * place_groups array that resolves to a known group is linked as a child, with a 1-based
	 * order. Both parent and child must already be in placeGroups.
	 */
	void connectGroupsAndGroups(JSONObject sectionObject) throws SQLException {
		groupGroupLinkDao.setAutoCommit(false);
		
		final JSONArray placeGroupsArray = sectionObject.optJSONArray("place_groups");
		
		if(placeGroupsArray != null) {
		    for(int i = 0; i < placeGroupsArray.length(); i++) {
		    	JSONObject groupObject = placeGroupsArray.optJSONObject(i);
		    	if (groupObject != null) {
		    		if (idColumnPlaceGroups.equals("uid")) {
		    			String groupedGroupUID = groupObject.optString("uid", null);
			    		PlaceGroup existingParentGroup = placeGroups.get(groupedGroupUID);
	    				if (existingParentGroup != null) {
	    					final JSONArray groupedGroupChildrenArray = groupObject.optJSONArray("place_groups");
	    					
	    					// Because the null check sits in the loop condition, a group without a
	    					// children array is passed over.
	    					for (int j = 0; groupedGroupChildrenArray != null && j < groupedGroupChildrenArray.length(); j++) {
	    						String groupUID = groupedGroupChildrenArray.optString(j, null);
	    						PlaceGroup existingChildGroup = placeGroups.get(groupUID);
	    						
	    						if (existingChildGroup != null) {
	    							createOrUpdateGroupGroupLink(existingChildGroup, existingParentGroup, j+1);
	    						}
	    					}
	    					
	    				}
		    		} else {
		    			int groupedGroupID = groupObject.optInt("id", -1);
			    		if (groupedGroupID > -1) {
			    			PlaceGroup existingParentGroup = placeGroups.get("" + groupedGroupID);
			    			if (existingParentGroup != null) {
	    						final JSONArray groupedGroupChildrenArray = groupObject.optJSONArray("place_groups");
	    						
	    						for (int j = 0; groupedGroupChildrenArray != null && j < groupedGroupChildrenArray.length(); j++) {
	    							int groupID = groupedGroupChildrenArray.optInt(j, -1);
    								PlaceGroup existingChildGroup = placeGroups.get("" + groupID);
    								
    								if (existingChildGroup != null) {
    									createOrUpdateGroupGroupLink(existingChildGroup, existingParentGroup, j+1);
    								}
	    						}
    						}
			    		}
		    		}
		    	}
		    }
		}
		
		groupGroupLinkDao.setAutoCommit(true);
	}
	
	/**
	 * Finds only places parsed by this instance. The id must match the key form: a uuid in uid
	 * mode, or the numeric id as text in id mode.
	 */
	Place getPlaceById(String id) {
		return places.get(id);
	}
	
	/**
	 * Builds a PlaceGroup from the JSON with Gson, fills fields Gson does not map, saves it, then
	 * syncs its images and icon set. It returns null only when Gson throws. After an SQLException
	 * the parsed object is still returned.
	 */
	private PlaceGroup createOrUpdatePlaceGroup(JSONObject placeGroupObject, TTSection section) {
		PlaceGroup placeGroup = null;
		try {
			placeGroup = mGsonParser.fromJson(placeGroupObject.toString(), PlaceGroup.class);
			// For uid-keyed groups, the numeric id is taken from the JSON order value.
			if (placeGroup.uid != null) {
				placeGroup.id = placeGroup.order;
			}
			if (section != null) {
				placeGroup.section = section;
			}
			JSONObject iconObject = placeGroupObject.optJSONObject("icon");
			if (iconObject != null) {
				// optString gives "" when group_icon is missing, so such an icon object sets
				// iconFilename to "".
				placeGroup.iconFilename = iconObject.optString("group_icon");
			}
			
			//note
			if (!placeGroupObject.isNull("note")) {
				String groupNote;
				try {
					groupNote = placeGroupObject.getString("note");
					// isNull is true for both a missing key and JSON null. Only a non-empty note
					// replaces the description Gson set.
					if ((groupNote != null) && !groupNote.isEmpty()) {
						placeGroup.description = groupNote;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			//custom_content
			JSONObject customContent = placeGroupObject.optJSONObject("custom_content");
			if (customContent != null) {
				// custom_content fills the offline map link only when Gson left it null. A missing
				// offline_map then stores "".
				if (placeGroup.offlineMapLink == null) {
					placeGroup.offlineMapLink = customContent.optString("offline_map");
				}
			}
			
			
			//Categories
			if (!placeGroupObject.isNull("category")) {
				try {
					// getInt throws for a category it cannot read as a number. The category is
					// then left unset and the group is still saved.
					int groupCategory = placeGroupObject.getInt("category");
					placeGroup.category = mParser.getCategory(groupCategory);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			
			// Images and icons are handled only when the status reports a create or an update.
			Dao.CreateOrUpdateStatus status = placeGroupDao.createOrUpdateUID(placeGroup);
			if (status.isCreated() || status.isUpdated()) {
				placeGroupDao.refresh(placeGroup);
				JSONArray groupImagesArray = placeGroupObject.optJSONArray("images");
				List<Integer> itemsToKeep = new ArrayList<Integer>(); // PlaceGroupImage Ids
				if (groupImagesArray != null) {
					for(int j = 0; j < groupImagesArray.length(); j++) {
				    	JSONObject groupImageObject = groupImagesArray.optJSONObject(j);
				    	if (groupImageObject != null) {
				    		// Image links get the 0-based array index as order, unlike the 1-based
				    		// order of the link tables.
				    		PlaceGroupImage createdOrUpdatedGroupedGroupImage = createOrUpdatePlaceGroupImage(groupImageObject, placeGroup, j);
				    		if (createdOrUpdatedGroupedGroupImage != null) {
				    			itemsToKeep.add(createdOrUpdatedGroupedGroupImage._id);
				    		}
				    	}
				    }
				}
				
			    // Drops image links of this group that were not saved just now, including all of
			    // them when the JSON has no images array.
			    DeleteBuilder<PlaceGroupImage, Integer> groupImageQuery = placeGroupImageDao.deleteBuilder();
			    groupImageQuery.where().eq("place_group", placeGroup._id).and().notIn("_id", itemsToKeep);
			    groupImageQuery.delete();
			    
			    JSONObject groupIconsObject = placeGroupObject.optJSONObject("icon");
			    if (groupIconsObject != null) {
			      // The icon row is tied to the group through placeGroup.uid.
			      createOrUpdateGroupIconSet(groupIconsObject, placeGroup.uid);
			    }
			    
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		
		return placeGroup;
	}

	/**
	 * Builds a Place with Gson, fills the fields the JSON spreads over fallbacks and nested
	 * objects, then saves it and syncs its images and icon set. placeId is the 1-based position
	 * passed by parsePlaces. Only SQLException is caught here.
	 */
	private Place createOrUpdatePlace(JSONObject placeObject, int placeId, TTSection section) {
		Place place = null;
		try {
			place = mGsonParser.fromJson(placeObject.toString(), Place.class);
			if (place.uuid != null) {
				// A place that has a uuid takes its array position as numeric id, so the third
				// entry gets 3.
				place.id = placeId;
			}
			if (place.notes == null) {
				place.notes = placeObject.optString("note");
			}
			if (placeObject.optDouble("latitude") != Double.NaN) {
				// optDouble gives NaN for a missing key. A place without latitude therefore falls
				// back to lat, and stays NaN if both are absent.
				place.latitude = placeObject.optDouble("latitude");
				if (Double.isNaN(place.latitude)) {
	            	place.latitude = placeObject.optDouble("lat");
	            }
			}
			if (placeObject.optDouble("longitude") != Double.NaN) {
				// Uses the same fallback, from longitude to lon.
				place.longitude = placeObject.optDouble("longitude");
	            if (Double.isNaN(place.longitude)) {
	            	place.longitude = placeObject.optDouble("lon");
	            }
			}
			
			// address
			JSONObject addressObject = placeObject.optJSONObject("address");
			if (addressObject != null) {
				place.addressString = addressObject.optString("address");
				// optString returns "" for a missing address, which triggers the full_address
				// fallback.
				if (place.addressString.equals("")) {
					place.addressString = addressObject.optString("full_address");
				}
			}
			
			// icons
			JSONObject iconsObject = placeObject.optJSONObject("icons");
			if (iconsObject != null) {
				// The marker file name comes from the icons object; the icon set saved further
				// down comes from the separate icon key.
				place.mapMarkerFilename = iconsObject.optString("map_marker");
			}
			
			//custom_content			
			JSONObject customContent = placeObject.optJSONObject("custom_content");
			// Without custom_content the discount and tags are empty, as they are when it lacks them.
			place.discount = "";
			place.tags = "";
			if (customContent != null) {
				// A custom_content without discount still yields "" from optString.
				place.discount = customContent.optString("discount");
	        	// website, phone, hours, transport, video and audio guide come from custom_content
	        	// only when Gson left the field null.
	        	if (place.website == null) {
					place.website = customContent.optString("website");
				}
				if (place.phoneNumber == null) {
					place.phoneNumber = customContent.optString("phone");
				}
	        	
				if (!place.isFeatured) {
					// A place is featured if either the top level or custom_content says so.
					place.isFeatured = customContent.optBoolean("is_featured");
				}
				
				//openingHours (JSON array to String)
				JSONArray openingHoursArray = customContent.optJSONArray("openinghours");
				if (openingHoursArray != null) {
					// Overwritten whenever custom_content has an openinghours array; otherwise the
					// value from Gson stays.
					place.openingHours = updateOpeningHours(openingHoursArray);
				}
				if (place.hours == null) {
					place.hours = customContent.optString("hours");
				}
				//transportation
				if (place.transport == null) {
					place.transport = customContent.optString("transport");
				}
				//custom_content video
				if (place.video == null) {
					place.video = customContent.optString("video");
				}
				//custom_content audio_guide
				if (place.audioGuide == null) {
					place.audioGuide = customContent.optString("audio_guide");
				}
			}
			
			if (section != null) {
				place.section = section;
			}
			
			//Categories
			if (!placeObject.isNull("category")) {
				try {
					int placeCategory = placeObject.getInt("category");
					place.category = mParser.getCategory(placeCategory);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			//tags
			JSONArray tagsArray = placeObject.optJSONArray("tags");
			List<String> tags;
			tags = new ArrayList<String>();
			
			// Tags come from the top-level tags array, else from a tags array in custom_content,
			// else from custom_content's tags as plain text. For example, ["wifi","food"] becomes
			// "wifi,food".
			if (tagsArray == null && customContent != null) {
				tagsArray = customContent.optJSONArray("tags");
			}
			
			if (tagsArray != null) {
				for (int i = 0; i < tagsArray.length(); i++) {
					String tag = (String) tagsArray.opt(i);
					// Null entries are dropped before the join.
					if (tag != null) {
						tags.add(tag);
					}
				}
				place.tags =  TextUtils.join(",", tags);
			} else if (customContent != null) {
				place.tags = customContent.optString("tags");
			}		
			
			
			// As with groups, images and the icon set are synced only when the save reports a
			// create or an update.
			Dao.CreateOrUpdateStatus status = placeDao.createOrUpdateUUID(place);
			if (status.isCreated() || status.isUpdated()) {
				placeDao.refresh(place);
				
				//IMAGES
				JSONArray imagesArray = placeObject.optJSONArray("images");
				
				List<Integer> itemsToKeep = new ArrayList<Integer>(); // PlaceImage Ids
				
				// Each image keeps its 0-based array index as order.
				for(int i = 0; imagesArray != null && i < imagesArray.length(); i++) {
			    	JSONObject placeImageObject = imagesArray.optJSONObject(i);
			    	if (placeImageObject != null) {
			    		PlaceImage createdOrUpdatedPlaceImage = createOrUpdatePlaceImage(placeImageObject, place, i);
			    		if (createdOrUpdatedPlaceImage != null) {
			    			itemsToKeep.add(createdOrUpdatedPlaceImage._id);
			    		}
			    	}
			    }
				
			    // Removes image links of this place that this run did not save.
			    DeleteBuilder<PlaceImage, Integer> deleteBuilder = placeImageDao.deleteBuilder();
			    deleteBuilder.where().eq("place", place._id).and().notIn("_id", itemsToKeep);
			    deleteBuilder.delete();
			    
			    JSONObject groupIconsObject = placeObject.optJSONObject("icon");
			    if (groupIconsObject != null) {
			  
				      // The icon set is tied to the place through its uuid.
				      createOrUpdateGroupIconSet(groupIconsObject, place.uuid);
				    
			    }
			    
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} 
		
		return place;
	}
	
	/**
	 * Links a place into a group at a 1-based position. On a failed save it logs the error and
	 * returns null; the callers here do not use the result.
	 */
	private PlaceGroupLink createOrUpdatePlaceGroupLink(Place place, PlaceGroup group, int order) {
		PlaceGroupLink placeGroupLink = new PlaceGroupLink();
		placeGroupLink.group = group;
		placeGroupLink.place = place;
		placeGroupLink.order = order;
		
		try {
			placeGroupLinkDao.createOrUpdateID(placeGroupLink);
		} catch (SQLException e) {
			placeGroupLink = null;
			e.printStackTrace();
		}
		
		return placeGroupLink;
	}
	
	/**
	 * Records childGroup under parentGroup with a 1-based order, and returns null on a failed
	 * save.
	 */
	private GroupGroupLink createOrUpdateGroupGroupLink(PlaceGroup childGroup, PlaceGroup parentGroup, int order) {
		GroupGroupLink groupGroupLink = new GroupGroupLink();
		groupGroupLink.group = childGroup;
		groupGroupLink.parentGroup = parentGroup;
		groupGroupLink.order = order;
		
		try {
			groupGroupLinkDao.createOrUpdateID(groupGroupLink);
		} catch (SQLException e) {
			groupGroupLink = null;
			e.printStackTrace();
		}
		return groupGroupLink;
	}
	
	
	/**
	 * Builds a Route with Gson, then sets path, stroke colour, name, line width, dash pattern and
	 * group through its setters before saving by uuid. id is the 0-based index from parseRoutes
	 * and becomes the numeric id when a uuid exists. Returns null only if Gson throws.
	 */
	private Route createOrUpdateRoute(JSONObject routeObject, int id, TTSection section) {
		Route route = null;
		try {
			route = mGsonParser.fromJson(routeObject.toString().replace("id", "uuid"), Route.class); // the JSON "id" is read into the uuid field
			if (route.uuid != null) {
				route.id = id;
			}
			
			if (section != null) {
				route.section = section;
			}
			
			JSONObject pathObject = routeObject.optJSONObject("path");
			if (pathObject != null) {
				JSONArray coordinatesArray = pathObject.optJSONArray("coordinates");
				if (coordinatesArray != null) {
					// The coordinates array under path is passed to setPath unchanged.
					route.setPath(coordinatesArray);
				}
			}
			
			JSONArray strokeColorArray = routeObject.optJSONArray("stroke_color");
			if (strokeColorArray != null) {
				route.setStrokeColor(strokeColorArray);
			}
			
			String routeName = routeObject.optString("name");
			if (routeName != null) {
				route.setName(routeName);
			}
			
			Double lineWidth = routeObject.optDouble("line_width");
			if (lineWidth != Double.NaN) {
				route.setLineWidth(lineWidth);
			}
			
			String lineDashPattern = routeObject.optString("line_dash_pattern");
			if (lineDashPattern != null) {
				route.setDashPattern(lineDashPattern);
			}
			
			JSONArray groupsArray = routeObject.optJSONArray("groups");
			if (groupsArray != null) {
				// Each resolved entry overwrites route.group, so the last entry wins. An entry
				// whose key is not in placeGroups sets the group back to null.
				for (int i = 0; i < groupsArray.length(); i++) {
			    	JSONObject jsonGroup = groupsArray.optJSONObject(i);
			    	if (jsonGroup != null) {
		    			if (idColumnPlaceGroups.equals("uid")) {
		    				String placeGroupUID = jsonGroup.optString("uid", null);
		    				if (placeGroupUID != null) {
		    					route.group = placeGroups.get(placeGroupUID);
		    				}
		    			} else {
		    				int placeGroupID = jsonGroup.optInt("id", -1);
		    				if (placeGroupID > -1) {
		    					route.group = placeGroups.get("" + placeGroupID);
		    				}
		    			}
			    	}
				}
			}
			
			routeDao.createOrUpdateUUID(route); //save the route to the db
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		
		return route;
	}
	
	/**
	 * Creates the image through the shared object parser, keyed to the group's _id, and links it
	 * at the given order. Returns null if the image could not be made or the link save fails. That
	 * keeps it out of itemsToKeep, so its old link is pruned.
	 */
	private PlaceGroupImage createOrUpdatePlaceGroupImage(JSONObject imageObject, PlaceGroup group, int order) {
		PlaceGroupImage groupImage = null;
		Image image = mParser.createOrUpdateImage(imageObject, imageDao, group._id);
		if (image != null) {
			groupImage = new PlaceGroupImage();
			groupImage.image = image;
			groupImage.place_group = group;
			groupImage.order = order;
			try {
				placeGroupImageDao.createOrUpdate(groupImage);
			} catch (SQLException e) {
				groupImage = null;
				e.printStackTrace();
			}
		}
		
		return groupImage;
	}
	
	/**
	 * Reads the icon object with Gson and ties it to parentUID, which is a group uid or a place
	 * uuid. The object is returned even after a failed save; the result is null only if Gson
	 * throws.
	 */
	private Icon createOrUpdateGroupIconSet(JSONObject groupIconSetObject, String parentUID) {
		Icon groupIconSet = null;
		try {
			groupIconSet = mGsonParser.fromJson(groupIconSetObject.toString(), Icon.class);
			groupIconSet.parentId = parentUID;
			
			iconDao.createOrUpdateID(groupIconSet);
			
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		
		return groupIconSet;
	}
	
	/**
	 * Does for places what createOrUpdatePlaceGroupImage does for groups, passing the place's _id
	 * to image creation.
	 */
	private PlaceImage createOrUpdatePlaceImage(JSONObject imageObject, Place place, int order) {
		PlaceImage placeImage = null;
		Image image = mParser.createOrUpdateImage(imageObject, imageDao, place._id);
		if (image != null) {
			placeImage = new PlaceImage();
			placeImage.image = image;
			placeImage.place = place;
			placeImage.order = order;
			try {
				placeImageDao.createOrUpdate(placeImage);
			} catch (SQLException e) {
				placeImage = null;
				e.printStackTrace();
			}
		}
		
		return placeImage;
	}
	
	/**
	 * Groups the entries by their date range and builds one block per range. For example, weekdays
	 * ["Monday","Tuesday"] with from_time "09:00:00" and to_time "17:00:00" gives the line "Mon,
	 * Tue: 09:00 - 17:00" under a bold date heading, which entries without dates go without.
	 * Entries that share a range are joined with <br>. The blocks come out in HashMap order, which
	 * is not defined.
	 */
	private String updateOpeningHours(JSONArray openingHoursArray) {
		// The outer key is the date range. Each inner map holds fromDate, toDate and the collected
		// days text for that range.
		Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();

			
			// 1. Map each opening hour to an item in a map so that opening hours associated with the same date are collected
			
			for (int idx = 0; idx < openingHoursArray.length(); idx++) {			
				JSONObject openingHourObject = openingHoursArray.optJSONObject(idx);
					 if (openingHourObject != null) {
					 JSONArray weekdaysObject = openingHourObject.optJSONArray("weekdays");
					 StringBuilder stringBuilderWeekDays = new StringBuilder();
					 if (weekdaysObject != null) {
						 for (int dayIdx = 0;  dayIdx < weekdaysObject.length(); dayIdx++ ) {
							 String day = weekdaysObject.optString(dayIdx);
							 // Each weekday is cut to its first three characters, so Wednesday
							 // becomes Wed.
							 stringBuilderWeekDays.append(day.substring(0, 3));
								if (dayIdx != weekdaysObject.length() - 1) {
									// separate the days with a comma
									stringBuilderWeekDays.append(", ");
								}
						}
					}
					String weekdays = stringBuilderWeekDays.toString();
					
					Map<String, String> values = new HashMap<String, String>();
					
					String jsonFromDate = openingHourObject.optString("from_date");
					String jsonToDate = openingHourObject.optString("to_date");
					
					String sFromDate = null;
					String sToDate = null;
					
					
					// The date and time checks skip empty text and the literal text null, which
					// optString returns for a JSON null.
					if ((jsonFromDate != null) && !jsonFromDate.equals("null") && !jsonFromDate.equals("")) {
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
						try {
							Date fromDate = dateFormat.parse(jsonFromDate);
							// After yyyy-MM-dd is parsed, the same formatter switches to day,
							// month name and year for display, in the default locale.
							dateFormat.applyLocalizedPattern("d LLL yyyy");
							sFromDate = dateFormat.format(fromDate);
							values.put("fromDate", sFromDate);
							
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					
					if ((jsonToDate != null) && (!jsonToDate.equals("null")) && (!jsonToDate.equals("")) ) {
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
						try {
							Date toDate = dateFormat.parse(jsonToDate);
							dateFormat.applyLocalizedPattern("d LLL yyyy");
							sToDate = dateFormat.format(toDate);
							values.put("toDate", sToDate);
							
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					
					String jsonFromTime = openingHourObject.optString("from_time");
					String sFromTime = null;
					if ((jsonFromTime != null) && (!jsonFromTime.equals("null")) && (!jsonFromTime.equals("")) ) {
						// Times arrive with seconds, such as 09:00:00, and are shown as 09:00.
						SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
						try {
							Date fromTime = timeFormat.parse(jsonFromTime);
							timeFormat.applyLocalizedPattern("HH:mm");
							sFromTime = timeFormat.format(fromTime);
							
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					
					String jsonToTime = openingHourObject.optString("to_time");
					String sToTime = null;
					if ((jsonToTime != null) && (!jsonToTime.equals("null")) && (!jsonToTime.equals("")) ) {
						SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
						try {
							Date toTime = timeFormat.parse(jsonToTime);
							timeFormat.applyLocalizedPattern("HH:mm");
							sToTime = timeFormat.format(toTime);
							
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					
					// A missing side adds the text "null" to the key, so every undated entry lands
					// under "null-null" and they all merge into one block.
					String key = sFromDate + "-" + sToDate;
					String days = weekdays;
					
					// Times are optional: only from_time gives "Mon: 09:00", only to_time gives
					// "Mon - 17:00".
					if (sFromTime != null) {
						days += ": " + sFromTime;
					}
					if (sToTime != null) {
						days += " - " + sToTime;
					}
					
					// A second entry for the same range is appended after <br>, giving "Mon: 09:00
					// - 12:00<br>Sat: 10:00 - 14:00". Its own values map is discarded.
					if (map.containsKey(key)) {
						//update the old map, item with that key, to appending the period with a new HashMap Item							
						Map<String, String> oldValue = map.get(key);
						String oldDays = oldValue.get("days");
						
						oldDays = oldDays + "<br>" + days;
						oldValue.put("days", oldDays);
						map.put(key, oldValue);
						
					} else {
						values.put("days", days);	
						map.put(key, values);	
					}
					
				 }
				
			}
			
			// 2. Loop through the map and create the final openingHoursString
			String result = "";
			for (String key : map.keySet()) {
		        Map<String, String> value = map.get(key);
		        String fromDate = value.get("fromDate");
		        String toDate = value.get("toDate");
		        String days = String.valueOf(value.get("days"));
		        
		        // Entries without dates get no date heading.
		        if (fromDate != null || toDate != null) {
		        	// A range with only an end date shows " - " plus that date inside the heading.
		        	result = result + "<b>" + (fromDate != null ? fromDate : "");
		        	if (toDate != null) {
		        		result = result + " - " + toDate;
		        	}
		        	result = result + "</b><br>";
		        }
		        // Every block ends in <br>. An empty or all-null array gives "".
		        result = result + days + "<br>";
			}
		
		return result;
	}

	/**
	 * Links a module to a group at a 1-based position, and returns null on a failed save.
	 */
	private ModuleGroupLink createOrUpdateModuleGroupLink(TTModule module, PlaceGroup group, int order) {
		ModuleGroupLink moduleGroupLink = new ModuleGroupLink();
		moduleGroupLink.module = module;
		moduleGroupLink.group = group;
		moduleGroupLink.order = order;
		
		try {
			moduleGroupLinkDao.createOrUpdateID(moduleGroupLink);
		} catch (SQLException e) {
			moduleGroupLink = null;
			e.printStackTrace();
		}
		
		return moduleGroupLink;
	}
	
	/**
	 * For each module entry, finds the stored module by its module field and links it to each
	 * group named in group_ids, a string split on ", ". Groups are looked up in the database, not
	 * in the in-memory maps, so groups stored by other sections or earlier runs also match.
	 */
	void connectModulesAndGroups(JSONArray modulesArray) throws SQLException {
		moduleGroupLinkDao.setAutoCommit(false);
		
		if(modulesArray != null) {
		    for(int i = 0; i < modulesArray.length(); i++) {
		    	JSONObject moduleObject = modulesArray.optJSONObject(i);
		    	PlaceGroup existingPlaceGroup = null;
		    	if (moduleObject != null) {
		    		
		    		String moduleID = moduleObject.optString("module",  null);
		    		TTModule existingModule = mDbHelper.getModuleDao().queryBuilder().where().eq("module", moduleID).queryForFirst();
		    		if (existingModule != null) {
				    	// A missing group_ids yields "" and so a single empty entry, which the
				    	// isEmpty check skips. "12, ab" gives ["12","ab"], while "12,ab" without
				    	// the space stays one entry.
				    	String[] groupIdStrings =  moduleObject.optString("group_ids").split(", ");
				    	List<String> stringList = new ArrayList<String>(Arrays.asList(groupIdStrings));
				    	
				    	if (stringList.size() > 0) {
				    		for (int j = 0; j < stringList.size(); j++) {
								String groupIdStr = stringList.get(j);
								// Each entry looks its own group up.
								existingPlaceGroup = null;
								
								if (!TextUtils.isEmpty(groupIdStr)) {
									try {
										int groupId = Integer.parseInt(groupIdStr);
										// A numeric entry is first tried as an id. If no group has
										// that id, it is tried as a uid too.
										existingPlaceGroup = placeGroupDao.queryBuilder().where().eq("id", groupId).queryForFirst();
									} catch (NumberFormatException e) {
										// not numeric, looked up by uid below
									}
								
									if (existingPlaceGroup == null) { 
										// query for uid as the groupIdStr should be a uid							
										existingPlaceGroup = placeGroupDao.queryBuilder().where().eq("uid", groupIdStr).queryForFirst();
									}
								}
								
								if (existingPlaceGroup != null) {
				    				// The order is the entry's position in group_ids, counting
				    				// skipped entries. In "x, 5" with no group x, group 5 gets
				    				// order 2.
				    				createOrUpdateModuleGroupLink(existingModule, existingPlaceGroup, j+1);
				    			}
				    		}
				    	}
		    		}
		    		
		    	}
		    }
		}
		
		moduleGroupLinkDao.setAutoCommit(true);
	}
}
