/*
 * Stores place groups through ORMLite and builds the joined queries that list a group's places, a
 * group's child groups or a module's top-level groups, each limited to the section whose id is
 * PandaDbHelper.sectionId. The query methods reach the place, link and section DAOs through the
 * public dbHelper field, so that field has to be set before they run. getGroups with a parent id
 * is the child lookup that hasFeaturedPlaces and getFeaturedPlaces recurse through, walking down
 * the group tree until they find groups with featured places.
 */
package com.pelretec.panda.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PlaceGroupDaoImpl extends BaseDaoImpl<PlaceGroup, Integer> {
	
	/**
	 * Assigned from outside after construction; getPlaces, getGroups, hasFeaturedPlaces and
	 * getFeaturedPlaces all dereference it, while createOrUpdateUID and queryForFirstUID do not.
	 */
	public PandaDbHelper dbHelper;

	public PlaceGroupDaoImpl(ConnectionSource connectionSource, Class<PlaceGroup> dataClass) throws SQLException {
		super(connectionSource, dataClass);
		
		this.connectionSource = connectionSource;
	}
	
	/**
	 * Upserts by uid first and then by the id column: a match copies the stored _id onto the group
	 * so update writes that row, otherwise create inserts a new one. The returned status has
	 * either created or updated set, plus the row count ORMLite reports.
	 */
	public CreateOrUpdateStatus createOrUpdateUID(PlaceGroup group) throws SQLException {
		PlaceGroup existingGroup = null;
		
		if (group.uid != null) {
			existingGroup = queryForFirst(queryBuilder().where().eq("uid", group.uid).prepare());
		}

		// Also reached when uid is set but not stored yet, so a group with a new uid and a known
		// id updates the existing row instead of adding a second one.
		if (existingGroup == null) {
			existingGroup = queryForFirst(queryBuilder().where().eq("id", group.id).prepare());
		}
		
		CreateOrUpdateStatus result;
		
		if (existingGroup != null) {
			group._id = existingGroup._id;
		    int objectsChanged = update(group);
		    result = new CreateOrUpdateStatus(false, true, objectsChanged);
		} else {
		    int objectsChanged = create(group);
			result = new CreateOrUpdateStatus(true, false, objectsChanged);
		}
		
		return result;
	}
	
	public PlaceGroup queryForFirstUID(String uid) throws SQLException {
		PreparedQuery<PlaceGroup> preparedQuery = queryBuilder().where().eq("uid", uid).prepare();
		return queryForFirst(preparedQuery);
	}
	
	/**
	 * Returns the raw Android cursor taken from an ORMLite iterator over the query, or null when
	 * building the iterator throws SQLException.
	 */
	public Cursor getCursorWithQuery(PreparedQuery<PlaceGroup> preparedQuery) {
		Cursor cursor = null;
		
		CloseableIterator<PlaceGroup> iterator = null;
		
		try {
			iterator = iterator(preparedQuery);
			AndroidDatabaseResults results = (AndroidDatabaseResults)iterator.getRawResults();
			cursor = results.getRawCursor();
		} catch (SQLException e) {
			
		}
		
		return cursor;
	}
	
	/**
	 * Lists places linked to forGroupId in ascending link order within the current section. With
	 * searchString "caf", a place matches when its name, notes or addressString contains "caf"; a
	 * null or empty string applies no text filter. A limit of 0 or below returns every match.
	 */
	public List<Place> getPlaces(int forGroupId, int limit, String searchString) throws SQLException {
		PlaceDaoImpl placeDao = dbHelper.getPlaceDao();
		QueryBuilder<Place, Integer> placeBuilder =  placeDao.queryBuilder();
		
		if (!TextUtils.isEmpty(searchString)) {
			// filter by search term in name, notes or address, bound as a parameter
	        Where<Place, Integer> commonPlaceWhere = placeBuilder.where();
	        commonPlaceWhere.like("name", new SelectArg("%" + searchString + "%"));
	        commonPlaceWhere.or();
	        commonPlaceWhere.like("notes", new SelectArg("%" + searchString + "%"));
	        commonPlaceWhere.or();
	        commonPlaceWhere.like("addressString", new SelectArg("%" + searchString + "%"));
		}
		
		QueryBuilder<PlaceGroupLink, Integer> placeGroupLinkBuilder = dbHelper.getPlaceGroupLinkDao().queryBuilder();
		placeGroupLinkBuilder.where().eq(PlaceGroupLink.COLUMN_GROUPID, forGroupId);
		
		// Inner join on the foreign key between places and links, so only places that have a link
		// row for this group remain.
		placeBuilder.join(placeGroupLinkBuilder);
		placeGroupLinkBuilder.orderBy(PlaceGroupLink.COLUMN_ORDER, true);
		
		QueryBuilder<TTSection, Integer> sectionBuilder = dbHelper.getSectionDao().queryBuilder();
		sectionBuilder.where().eq("id", PandaDbHelper.sectionId);
		
		// Keeps only places whose section is PandaDbHelper.sectionId.
		placeBuilder.join(sectionBuilder);		

		if (limit > 0) {
			placeBuilder.limit((long)limit);
		}
		
		return placeBuilder.query();
	}
	
	/**
	 * The -1 sentinels pick the mode: a parent id lists that group's children; otherwise a module
	 * id lists groups that are no group's child; with both -1 the builder has no filter and every
	 * group is returned. limit applies only in the parent mode.
	 */
	public List<PlaceGroup> getGroups(int forParentGroupId, int limit, int forModuleId) throws SQLException {
		PlaceGroupDaoImpl groupDao = dbHelper.getPlaceGroupDao();
		QueryBuilder<PlaceGroup, Integer>  groupBuilder =  groupDao.queryBuilder();		

		if (forParentGroupId != -1) {
			QueryBuilder<GroupGroupLink, Integer> groupGroupLinkBuilder = dbHelper.getGroupGroupLinkDao().queryBuilder();
			groupGroupLinkBuilder.where().eq("parentGroup", forParentGroupId);
			groupGroupLinkBuilder.orderBy(PlaceGroupLink.COLUMN_ORDER, true);
			groupBuilder.join(groupGroupLinkBuilder);	
			
			QueryBuilder<TTSection, Integer> sectionBuilder = dbHelper.getSectionDao().queryBuilder();
			sectionBuilder.where().eq("id", PandaDbHelper.sectionId);
			
			groupBuilder.join(sectionBuilder);		

			if (limit > 0) {
				groupBuilder.limit((long)limit);
			}
			
		} else if (forModuleId != -1) {
			// The first pass needs only ids: it collects every group that appears as a child in
			// any GroupGroupLink row, whatever its parent.
			groupBuilder.selectColumns("_id");
			
			QueryBuilder<GroupGroupLink, Integer> groupGroupLinkBuilder = dbHelper.getGroupGroupLinkDao().queryBuilder();
			
			groupGroupLinkBuilder.distinct().selectColumns("group");
			groupBuilder.join(groupGroupLinkBuilder);	
			
			QueryBuilder<TTSection, Integer> sectionBuilder = dbHelper.getSectionDao().queryBuilder();
			sectionBuilder.where().eq("id", PandaDbHelper.sectionId);
			
			groupBuilder.join(sectionBuilder);
			
			List<PlaceGroup> childGroups = groupBuilder.query();
			
			// Example: links from parent 1 to children 5 and 6 give [5, 6], so the second query
			// drops groups 5 and 6 and keeps top-level groups such as 1.
			List<Integer> childGroupIds = new ArrayList<Integer>();
			
			for (PlaceGroup childGroup : childGroups) {
				childGroupIds.add(childGroup._id);
			}
			
			// we want all groups NOT IN list of childgroups
			groupBuilder.reset();
			// reset above cleared the id-only column list and the earlier joins, so this second
			// query fetches full rows without the child-link join.
			groupBuilder.where().notIn("_id", childGroupIds);				
			
			// join module-grouplink only if the module has any linked groups
			if (dbHelper.getModuleGroupLinkDao().queryBuilder().where().eq("module", forModuleId).countOf() > 0) {
				// A module with no link rows skips this join and therefore shows every top-level
				// group in the section rather than none.
				QueryBuilder<ModuleGroupLink, Integer> moduleGroupLinkBuilder = dbHelper.getModuleGroupLinkDao().queryBuilder();
				moduleGroupLinkBuilder.where().eq("module", forModuleId);
				groupBuilder.join(moduleGroupLinkBuilder);	
			}
			
			// join section
			groupBuilder.join(sectionBuilder);	
				
			// Top-level groups sort by their own order column, while the parent mode sorts by the
			// link's order.
			groupBuilder.orderBy("order", true);
		}
		
		return groupBuilder.query();
	}
	
	/**
	 * Depth-first: a group counts when a featured place is linked to it directly, else its child
	 * groups are checked recursively; the loop stops at the first hit. An SQLException for one
	 * group is printed and that group counts as having none. An empty list gives false.
	 */
	public boolean hasFeaturedPlaces(List<PlaceGroup> groups) {
		boolean hasFeaturedPlaces = false;
		
		// check if there are any featured places in these groups or subgroups
        for (PlaceGroup group : groups) {
            try {
                PlaceDaoImpl placeDao = dbHelper.getPlaceDao();				
                QueryBuilder<Place,Integer> placeBuilder = placeDao.queryBuilder();
                QueryBuilder<PlaceGroupLink, Integer> placeGroupLinkBuilder = dbHelper.getPlaceGroupLinkDao().queryBuilder();
                placeGroupLinkBuilder.where().eq(PlaceGroupLink.COLUMN_GROUPID, group._id);
                placeBuilder.where().eq("isFeatured", true);
                placeBuilder.join(placeGroupLinkBuilder);
                
                QueryBuilder<TTSection, Integer> sectionBuilder = dbHelper.getSectionDao().queryBuilder();	            			
				sectionBuilder.where().eq("id", PandaDbHelper.sectionId);
				placeBuilder.join(sectionBuilder);

                List<Place> places = placeBuilder.query();

                if (places.size() > 0) {
                    hasFeaturedPlaces = true;
                    break;
                } else {				
                    // limit 0 and moduleId -1 select the parent branch of getGroups and return all
                    // children without a limit.
                    List<PlaceGroup> subgroups = dbHelper.getPlaceGroupDao().getGroups(group._id, 0, -1);
                    
                    if ((subgroups.size() > 0) && (hasFeaturedPlaces(subgroups))) {
                        hasFeaturedPlaces = true;
                        break;
                    }
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
		
		return hasFeaturedPlaces;
	}
	
	/**
	 * Gathers featured places group by group, in list order. A group's subgroups are searched only
	 * when it has no direct featured places, so a group with one linked featured place adds just
	 * its own. A group whose query fails is printed and skipped.
	 */
	public List<Place> getFeaturedPlaces(List<PlaceGroup> groups) {
		List<Place> featuredPlaces = new ArrayList<Place>();
		
		for (PlaceGroup group : groups) {
            try {
                PlaceDaoImpl placeDao = dbHelper.getPlaceDao();				
                QueryBuilder<Place,Integer> placeBuilder = placeDao.queryBuilder();
                QueryBuilder<PlaceGroupLink, Integer> placeGroupLinkBuilder = dbHelper.getPlaceGroupLinkDao().queryBuilder();
                placeGroupLinkBuilder.where().eq(PlaceGroupLink.COLUMN_GROUPID, group._id);
                placeBuilder.where().eq("isFeatured", true);
                placeBuilder.join(placeGroupLinkBuilder);
                
                QueryBuilder<TTSection, Integer> sectionBuilder = dbHelper.getSectionDao().queryBuilder();	            			
				sectionBuilder.where().eq("id", PandaDbHelper.sectionId);
				placeBuilder.join(sectionBuilder);

                List<Place> places = placeBuilder.query();

                if (places.size() > 0) {
                    featuredPlaces.addAll(places);
                } else {				
                    List<PlaceGroup> subgroups = dbHelper.getPlaceGroupDao().getGroups(group._id, 0, -1);
                    
                    if (subgroups.size() > 0) {
                    	List<Place> subgroupPlaces = getFeaturedPlaces(subgroups);
                    	featuredPlaces.addAll(subgroupPlaces);
                    }
                }

            } catch (SQLException e) {
                e.printStackTrace();                
            }
        }		
		
		// A place linked to two of the groups is listed once, where it first comes.
		Set<Integer> listedIds = new HashSet<Integer>();
		for (Iterator<Place> it = featuredPlaces.iterator(); it.hasNext(); ) {
			// HashSet.add returns false for an id already seen, so ids [4, 7, 4] become [4, 7].
			if (!listedIds.add(it.next()._id)) {
				it.remove();
			}
		}
		return featuredPlaces;
	}
}
