/*
 * Stores event groups and runs the listing queries for them. createOrUpdateUID upserts a group by
 * uid or id. getEvents lists one group's events through the eventgrouplinks join table, and
 * getAllGroups and getNonEmptyGroups list the groups themselves. Every listing query is limited to
 * the section whose id is held in PandaDbHelper.sectionId. The public dbHelper field supplies the
 * other DAOs and must be assigned before any listing method runs, since each one dereferences it.
 */
package com.pelretec.panda.model;

import android.text.TextUtils;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class EventGroupDaoImpl extends BaseDaoImpl<EventGroup, Integer> {

	/**
	 * Source of the event, link, section and group DAOs; nothing in this class assigns it, so
	 * whoever builds the DAO must set it.
	 */
	public PandaDbHelper dbHelper;

	public EventGroupDaoImpl(ConnectionSource connectionSource, Class<EventGroup> dataClass) throws SQLException {
		super(connectionSource, dataClass);

	     this.connectionSource = connectionSource;
	}

	/**
	 * The stored row with the same uid wins, and when uid is null or no row carries it, the row
	 * with the same id is used instead. On a match the incoming object takes that row's _id and is
	 * updated; otherwise it is inserted. The status reports created or updated plus ORMLite's
	 * changed-row count.
	 */
	public CreateOrUpdateStatus createOrUpdateUID(EventGroup object) throws SQLException {

		EventGroup existing = null;
        if (object.uid != null) {
           existing = queryForFirst(queryBuilder().where().eq("uid", object.uid).prepare());
        }

		if (existing == null) {
			   existing = queryForFirst(queryBuilder().where().eq("id", object.id).prepare());
		}

		if (existing != null) {
			object._id = existing._id;
			int numLinesChanged = update(object);

			return new CreateOrUpdateStatus(false, true, numLinesChanged);
		}
		else {
	    	   int numLinesChanged = create(object);

	    	   return new CreateOrUpdateStatus(true, false, numLinesChanged);
		}

	}

    public List<Event> getEvents(int groupId, int limit, String searchString) throws SQLException {

    	EventDaoImpl eventDao = dbHelper.getEventDao();
		QueryBuilder<Event, Integer> eventQuery = eventDao.queryBuilder();

		// Null and empty search strings skip filtering; otherwise the text must appear in name,
		// note or addressString, e.g. "park" becomes the pattern "%park%", bound through SelectArg
		// rather than pasted into the SQL.
		if (!TextUtils.isEmpty(searchString)) {
			Where<Event, Integer> eventWhere = eventQuery.where();
			eventWhere.like("name", new SelectArg("%" + searchString + "%"));
			eventWhere.or();
			eventWhere.like("note", new SelectArg("%" + searchString + "%"));
			eventWhere.or();
			eventWhere.like("addressString", new SelectArg("%" + searchString + "%"));
		}

		QueryBuilder<EventGroupLink, Integer> eventGroupLinkQuery = dbHelper.getEventGroupLinkDao().queryBuilder();
		// Keeps only links of the requested group; their order column then sorts the events
		// ascending.
		eventGroupLinkQuery.where().eq(EventGroupLink.COLUMN_GROUPID, groupId);

//		query for events that are part of this group
		eventQuery.join(eventGroupLinkQuery);
		eventGroupLinkQuery.orderBy(EventGroupLink.COLUMN_ORDER, true);

//		query for events that are part of our section
		QueryBuilder<TTSection, Integer> sectionQuery = dbHelper.getSectionDao().queryBuilder();
		sectionQuery.where().eq("id", PandaDbHelper.sectionId);

//		join the section query with the events query
		eventQuery.join(sectionQuery);

		// Zero or a negative limit returns every matching event.
		if (limit > 0) { eventQuery.limit((long)limit); }

    	return eventQuery.query();
    }

    public List<EventGroup> getAllGroups() throws SQLException {

    	EventGroupDaoImpl groupDao = dbHelper.getEventGroupDao();
		QueryBuilder<EventGroup, Integer> groupQuery = groupDao.queryBuilder();

//		query for groups that are part of our section
		QueryBuilder<TTSection, Integer> sectionQuery = dbHelper.getSectionDao().queryBuilder();
		sectionQuery.where().eq("id", PandaDbHelper.sectionId);

//		join the section query with the groups query
		groupQuery.join(sectionQuery);
		// Groups come back ascending by their order column.
		groupQuery.orderBy("order", true);

    	return groupQuery.query();
    }

    public List<EventGroup> getNonEmptyGroups() throws SQLException {

    	List<EventGroup> groups = this.getAllGroups();

    	// A null or empty list is handed back as is, so the per-group queries below run only when
    	// groups exist.
    	if (groups == null || groups.size() == 0)
    		return groups;

//		query for events that are part of our section
		QueryBuilder<TTSection, Integer> sectionQuery = dbHelper.getSectionDao().queryBuilder();
		sectionQuery.where().eq("id", PandaDbHelper.sectionId);

    	List<EventGroup> nonEmptyGroups = new ArrayList<EventGroup>();

    	EventDaoImpl eventDao = dbHelper.getEventDao();
    	EventGroupLinkDaoImpl linkDao = dbHelper.getEventGroupLinkDao();

    	// Runs one event query per group, so N groups cost N extra queries; survivors keep the
    	// order from getAllGroups. Example: groups A, B, C where B has no linked events in the
    	// section give [A, C].
    	for (EventGroup group : groups) {

    		QueryBuilder<Event, Integer> eventQuery = eventDao.queryBuilder();

    		eventQuery.join(sectionQuery);

    		QueryBuilder<EventGroupLink, Integer> linkQuery = linkDao.queryBuilder();
    		linkQuery.where().eq(EventGroupLink.COLUMN_GROUPID, group._id);

    		eventQuery.distinct().join(linkQuery);	// group's events

    		List<Event> events = eventQuery.query();

    		if (events != null && events.size() > 0)

    			nonEmptyGroups.add(group);
    	}

    	return nonEmptyGroups;
    }

}
