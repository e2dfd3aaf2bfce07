/*
 * Turns a section's JSON into stored event groups and events, then links them. parseEventGroups
 * and parseEvents each save every object of their array through ORMLite DAOs. They remember each
 * saved object in an in-memory map keyed by its server id, then delete the section's rows whose
 * local _id was not saved in this pass. For each saved event, createOrUpdateEvent syncs its
 * images, place links and dates with the same save-then-delete pattern. connectEventsAndGroups
 * reads both maps, so it has to run after the two parse methods for the same section.
 */
package com.pelretec.panda.api;

import com.pelretec.panda.model.Event;
import com.pelretec.panda.model.EventDaoImpl;
import com.pelretec.panda.model.EventDate;
import com.pelretec.panda.model.EventDateDaoImpl;
import com.pelretec.panda.model.EventGroup;
import com.pelretec.panda.model.EventGroupDaoImpl;
import com.pelretec.panda.model.EventGroupLink;
import com.pelretec.panda.model.EventGroupLinkDaoImpl;
import com.pelretec.panda.model.EventImage;
import com.pelretec.panda.model.EventImageDaoImpl;
import com.pelretec.panda.model.EventPlaceLink;
import com.pelretec.panda.model.EventPlaceLinkDaoImpl;
import com.pelretec.panda.model.Image;
import com.pelretec.panda.model.ImageDaoImpl;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.TTSection;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both maps are filled by the parse methods and no method here clears them, so entries from
 * earlier calls on the same instance stay visible to connectEventsAndGroups.
 */
public class EventsParser {
    private EventGroupDaoImpl eventGroupDao;
    private ImageDaoImpl imageDao;
    private EventDaoImpl eventDao;
    private EventImageDaoImpl eventImageDao;
    private EventGroupLinkDaoImpl eventGroupLinkDao;
    private EventPlaceLinkDaoImpl eventPlaceLinkDao;
    private EventDateDaoImpl eventDateDao;
    private PandaObjectParser mParser;
    private Gson mGsonParser;

    /**
     * Keyed by the server id turned into a string, e.g. id 42 is stored under "42";
     * connectEventsAndGroups looks events and groups up with the same conversion.
     */
    private Map<String, Event> events = new HashMap<>();
    private Map<String, EventGroup> eventGroups = new HashMap<>();

    /**
     * Every DAO is fetched once from dbHelper here. mParser resolves categories and saves images,
     * and mGsonParser maps each JSON object onto a model before its extra fields are filled by
     * hand.
     */
    EventsParser(PandaObjectParser parser, PandaDbHelper dbHelper, Gson gsonParser) {
        mParser = parser;
        mGsonParser = gsonParser;
        eventGroupDao = dbHelper.getEventGroupDao();
        imageDao = dbHelper.getImageDao();
        eventDao = dbHelper.getEventDao();
        eventImageDao = dbHelper.getEventImageDao();
        eventGroupLinkDao = dbHelper.getEventGroupLinkDao();
        eventPlaceLinkDao = dbHelper.getEventPlaceLinkDao();
        eventDateDao = dbHelper.getEventDateDao();
    }

    /**
     * Saves each object of the section's "event_groups" array, then deletes the section's groups
     * that this pass did not keep. Array entries that are not JSON objects are skipped, and a
     * group whose JSON Gson could not parse comes back null and is neither mapped nor kept.
     */
    void parseEventGroups(JSONObject sectionObject, TTSection section) throws SQLException {
        // Auto-commit is turned off for the whole pass and turned back on at the end, also when
        // the pass throws.
        eventGroupDao.setAutoCommit(false);

        try {
            JSONArray eventGroupsArray = sectionObject.optJSONArray("event_groups");
            // With no section or no "event_groups" array nothing is saved and nothing is deleted,
            // so the stored groups stay as they were.
            if (section != null && eventGroupsArray != null) {
                List<Integer> itemsToKeep = new ArrayList<>();
                for (int i = 0; i < eventGroupsArray.length(); i++) {
                    JSONObject eventGroupObject = eventGroupsArray.optJSONObject(i);
                    if (eventGroupObject != null) {
                        EventGroup createdOrUpdatedEventGroup = createOrUpdateEventGroup(eventGroupObject, section);
                        if (createdOrUpdatedEventGroup != null) {
                            // The map uses the server id, while the keep list uses the local _id
                            // that the delete below compares against.
                            eventGroups.put("" + createdOrUpdatedEventGroup.id, createdOrUpdatedEventGroup);
                            itemsToKeep.add(createdOrUpdatedEventGroup._id);
                        }
                    }
                }

                // Removes groups that belong to this section but were not saved in this pass. If
                // the section had rows with _id 3, 5 and 8 and this pass kept 3 and 8, only row 5
                // is deleted; rows of other sections are untouched.
                DeleteBuilder<EventGroup, Integer> deleteBuilder = eventGroupDao.deleteBuilder();
                deleteBuilder.where().eq("section", section._id).and().notIn("_id", itemsToKeep);
                deleteBuilder.delete();
            }
        } finally {
            eventGroupDao.setAutoCommit(true);
        }
    }

    /**
     * Same flow as parseEventGroups, for the "events" array. placesParser is handed down so each
     * event's place ids can be looked up through getPlaceById.
     */
    void parseEvents(JSONObject sectionObject, TTSection section, PlacesParser placesParser) throws SQLException {
        eventDao.setAutoCommit(false);

        try {
            JSONArray eventsArray = sectionObject.optJSONArray("events");
            // As for groups, a missing section or "events" array leaves the stored events alone.
            if (section != null && eventsArray != null) {
                List<Integer> itemsToKeep = new ArrayList<>();
                for (int i = 0; i < eventsArray.length(); i++) {
                    JSONObject eventObject = eventsArray.optJSONObject(i);
                    if (eventObject != null) {
                        Event createdOrUpdatedEvent = createOrUpdateEvent(eventObject, section, placesParser);
                        if (createdOrUpdatedEvent != null) {
                            events.put("" + createdOrUpdatedEvent.id, createdOrUpdatedEvent);
                            itemsToKeep.add(createdOrUpdatedEvent._id);
                        }
                    }
                }

                DeleteBuilder<Event, Integer> deleteBuilder = eventDao.deleteBuilder();
                deleteBuilder.where().eq("section", section._id).and().notIn("_id", itemsToKeep);
                deleteBuilder.delete();
            }
        } finally {
            eventDao.setAutoCommit(true);
        }
    }

    /**
     * Reads the "event_groups" array a second time and links each group to the events it lists,
     * matching by server id through the maps filled earlier. Groups or events that were not saved
     * in the parse passes are not in the maps and are skipped. No stale links are deleted here;
     * each link is only created or updated.
     */
    void connectEventsAndGroups(JSONObject sectionObject) throws SQLException {
        eventGroupLinkDao.setAutoCommit(false);

        // 1. Create EventsGroupLinks between Events and EventGroups
        JSONArray eventGroupsArray = sectionObject.optJSONArray("event_groups");
        if (eventGroupsArray != null) {
            for (int i = 0; i < eventGroupsArray.length(); i++) {
                JSONObject eventGroupObject = eventGroupsArray.optJSONObject(i);
                if (eventGroupObject != null) {
                    // Missing or non-numeric ids come back as -1 and fail the check, so such
                    // groups get no links.
                    int eventGroupID = eventGroupObject.optInt("id", -1);
                    if (eventGroupID > -1) {
                        EventGroup existingEventGroup = eventGroups.get("" + eventGroupID);
                        if (existingEventGroup != null) {
                            JSONArray eventGroupEventsArray = eventGroupObject.optJSONArray("events");
                            if (eventGroupEventsArray != null) {
                                for (int j = 0; j < eventGroupEventsArray.length(); j++) {
                                    // Non-numeric entries read as -1 and are looked up as "-1",
                                    // which only matches if an event has that server id.
                                    int eventId = eventGroupEventsArray.optInt(j, -1);
                                    Event existingEvent = events.get("" + eventId);
                                    if (existingEvent != null) {
                                        // Order is the 1-based position in the group's list: the
                                        // third id, j = 2, gets order 3. The returned link, or
                                        // null on failure, is not used.
                                        createOrUpdateEventGroupLink(existingEvent, existingEventGroup, j + 1);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        eventGroupLinkDao.setAutoCommit(true);
    }

    // ---------------
    // Private methods
    // ---------------
    private EventGroup createOrUpdateEventGroup(JSONObject eventGroupObject, TTSection section) {
        // Builds the group from the whole JSON object with Gson, then overrides section and
        // category. A JsonSyntaxException leaves eventGroup null, which the caller skips; after an
        // SQLException the parsed group is still returned.
        EventGroup eventGroup = null;
        try {
            eventGroup = mGsonParser.fromJson(eventGroupObject.toString(), EventGroup.class);

            if (section != null) {
                eventGroup.section = section;
            }

            // isNull is true for a missing key as well as for JSON null, so either case keeps
            // whatever Gson put in category. A non-numeric value makes getInt throw; that is
            // logged and the group is still saved.
            if (!eventGroupObject.isNull("category")) {
                try {
                    int groupCategory = eventGroupObject.getInt("category");
                    eventGroup.category = mParser.getCategory(groupCategory);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The refresh reloads the stored row into the object and runs only when the DAO
            // reports a create or an update.
            Dao.CreateOrUpdateStatus status = eventGroupDao.createOrUpdateUID(eventGroup);
            if (status.isCreated() || status.isUpdated()) {
                eventGroupDao.refresh(eventGroup);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        return eventGroup;
    }

    /**
     * Same steps as createOrUpdateEventGroup, for an event: coordinates, address, category and
     * booking link are filled by hand, then its images, places and dates are synced. Only
     * SQLException is caught here; it is logged and the event is still returned.
     */
    private Event createOrUpdateEvent(JSONObject eventObject, TTSection section, PlacesParser placesParser) {
        Event event = null;
        try {
            event = mGsonParser.fromJson(eventObject.toString(), Event.class);

            // optDouble gives NaN for a missing or non-numeric value, so only a usable number
            // overwrites what Gson set; a numeric string such as "52.5" is read as 52.5.
            if (!Double.isNaN(eventObject.optDouble("latitude"))) {
                event.latitude = eventObject.optDouble("latitude");
            }
            if (!Double.isNaN(eventObject.optDouble("longitude"))) {
                event.longitude = eventObject.optDouble("longitude");
            }

            // Get address
            JSONObject addressObject = eventObject.optJSONObject("address");
            if (addressObject != null) {
                // optString returns "" when the key is missing, so an address object without
                // "address" falls back to "full_address"; if both are missing the result is "".
                event.addressString = addressObject.optString("address");
                if (event.addressString.equals("")) {
                    event.addressString = addressObject.optString("full_address");
                }
            }

            if (section != null) {
                event.section = section;
            }

            if (!eventObject.isNull("category")) {
                try {
                    int eventCategory = eventObject.getInt("category");
                    event.category = mParser.getCategory(eventCategory);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            JSONObject customContent = eventObject.optJSONObject("custom_content");
            if (customContent != null) {
                // optString yields "" for a missing booking_link, so any event with a
                // custom_content object gets a non-null bookingLink; without that object the Gson
                // value stays.
                event.bookingLink = customContent.optString("booking_link");
            }

            // The images, place links and dates below are only synced when the save reports a
            // create or update; otherwise the stored child rows are left as they are.
            Dao.CreateOrUpdateStatus status = eventDao.createOrUpdateUUID(event);
            if (status.isCreated() || status.isUpdated()) {
                eventDao.refresh(event);

                // After you save your generated event, you also get and create an image list that is bound to it.
                // You will also need to remove old entries if you do this
                JSONArray imagesArray = eventObject.optJSONArray("images");
                List<Integer> itemsToKeep = new ArrayList<>();
                // A missing "images" array keeps no image, so the delete below removes them all.
                for (int i = 0; imagesArray != null && i < imagesArray.length(); i++) {
                    JSONObject eventImageObject = imagesArray.optJSONObject(i);
                    if (eventImageObject != null) {
                        // Order is 0-based here, unlike the 1-based group link order. An image
                        // that failed to save is not kept.
                        EventImage createdOrUpdatedEventImage = createOrUpdateEventImage(eventImageObject, event, i);
                        if (createdOrUpdatedEventImage != null) {
                            itemsToKeep.add(createdOrUpdatedEventImage._id);
                        }
                    }
                }

                DeleteBuilder<EventImage, Integer> deleteBuilder = eventImageDao.deleteBuilder();
                // Deletes this event's image rows not kept above; with itemsToKeep [12, 15], rows
                // 12 and 15 remain and any other row of this event goes.
                deleteBuilder.where().eq("event", event._id).and().notIn("_id", itemsToKeep);
                deleteBuilder.delete();

                // Now loop through its places (if there are any)
                JSONArray eventPlacesArray = eventObject.optJSONArray("places");
                List<Integer> linksToKeep = new ArrayList<>();
                // Unlike images and dates, a missing "places" array also skips the delete, so the
                // event's existing place links are kept.
                if (eventPlacesArray != null) {
                    for (int i = 0; i < eventPlacesArray.length(); i++) {
                        // Entries read as null are skipped; the others are passed to getPlaceById
                        // as strings, and the returned place is linked as is, with its 0-based
                        // position as order.
                        String placeId = eventPlacesArray.optString(i, null);
                        if (placeId != null) {
                            Place place = placesParser.getPlaceById(placeId);
                            EventPlaceLink createdOrUpdatedEventPlaceLink = createOrUpdateEventPlaceLink(place, event, i);
                            if (createdOrUpdatedEventPlaceLink != null) {
                                linksToKeep.add(createdOrUpdatedEventPlaceLink._id);
                            }
                        }
                    }
                    // Get rid of old links
                    DeleteBuilder<EventPlaceLink, Integer> deleteLinksBuilder = eventPlaceLinkDao.deleteBuilder();
                    deleteLinksBuilder.where().eq("event", event._id).and().notIn("_id", linksToKeep);
                    deleteLinksBuilder.delete();
                }

                // Now loop through possible dates
                JSONArray datesArray = eventObject.optJSONArray("dates");
                List<Integer> datesToKeep = new ArrayList<>();
                // As for images, a missing "dates" array keeps no date; entries that are not
                // objects, and dates that failed to save, are skipped.
                for (int i = 0; datesArray != null && i < datesArray.length(); i++) {
                    JSONObject eventDateObject = datesArray.optJSONObject(i);
                    if (eventDateObject != null) {
                        // Each date is built by Gson and bound to this event before it is saved,
                        // so the delete below, which filters on event, treats it as belonging
                        // here.
                        EventDate eventDate = mGsonParser.fromJson(eventDateObject.toString(), EventDate.class);
                        eventDate.event = event;
                        EventDate createdOrUpdatedEventDate = createOrUpdateEventDate(eventDate);
                        if (createdOrUpdatedEventDate != null) {
                            datesToKeep.add(createdOrUpdatedEventDate._id);
                        }
                    }
                }
                // Get rid of old dates
                DeleteBuilder<EventDate, Integer> deleteDateBuilder = eventDateDao.deleteBuilder();
                deleteDateBuilder.where().eq("event", event._id).and().notIn("_id", datesToKeep);
                deleteDateBuilder.delete();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return event;
    }

    /**
     * Builds a fresh link for the pair and passes it to createOrUpdateID; on SQLException it logs
     * and returns null.
     */
    private EventGroupLink createOrUpdateEventGroupLink(Event event, EventGroup group, int order) {
        EventGroupLink eventGroupLink = new EventGroupLink();
        eventGroupLink.group = group;
        eventGroupLink.event = event;
        eventGroupLink.order = order;

        try {
            eventGroupLinkDao.createOrUpdateID(eventGroupLink);
        } catch (SQLException e) {
            eventGroupLink = null;
            e.printStackTrace();
        }

        return eventGroupLink;
    }

    /**
     * Saves the image through mParser first, passing the event's _id; if that yields null, no link
     * is made and null is returned, so the caller does not keep it.
     */
    private EventImage createOrUpdateEventImage(JSONObject imageObject, Event event, int order) {
        EventImage eventImage = null;

        Image image = mParser.createOrUpdateImage(imageObject, imageDao, event._id);
        if (image != null) {
            eventImage = new EventImage();
            eventImage.image = image;
            eventImage.event = event;
            eventImage.order = order;

            try {
                eventImageDao.createOrUpdate(eventImage);
            } catch (SQLException e) {
                eventImage = null;
                e.printStackTrace();
            }
        }

        return eventImage;
    }

    private EventPlaceLink createOrUpdateEventPlaceLink(Place place, Event event, int order) {
        EventPlaceLink eventPlaceLink = new EventPlaceLink();
        eventPlaceLink.event = event;
        eventPlaceLink.place = place;
        eventPlaceLink.order = order;

        try {
            eventPlaceLinkDao.createOrUpdateID(eventPlaceLink);
        } catch (SQLException e) {
            eventPlaceLink = null;
            e.printStackTrace();
        }

        return eventPlaceLink;
    }

    /**
     * Returns the same object after saving, or null when the save threw, so only stored dates
     * reach the keep list.
     */
    private EventDate createOrUpdateEventDate(EventDate eventDate) {
        try {
            eventDateDao.createOrUpdate(eventDate);
        } catch (SQLException e) {
            eventDate = null;
            e.printStackTrace();
        }

        return eventDate;
    }
}
