/*
 * Builds and migrates the app's SQLite schema through OrmLite, and hands out one cached DAO per
 * entity table. onCreate and onUpgrade both go through the numbered versionN_create steps, so one
 * step list describes a fresh install and every upgrade path. Steps that only add tables call
 * TableUtils. Steps that add columns to existing tables issue raw ALTER TABLE statements through a
 * DAO and set databaseUpgraded, which callers can read through isDatabaseUpgraded. The DAO getters
 * create each DAO on first call, cache it in a field and, for most types, give it a back-reference
 * to this helper.
 */
package com.pelretec.panda.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * As an OrmLiteSqliteOpenHelper subclass, the platform calls onCreate or onUpgrade the first time
 * a database handle is opened, before any DAO returned by the getters below touches a table.
 */
public class PandaDbHelper extends OrmLiteSqliteOpenHelper {

    private static final String Tag = "PandaDbHelper";
    /**
     * The platform compares this against the version stored in the database file. Raising it makes
     * onUpgrade run with the stored value as oldVersion and this value as newVersion. A new number
     * needs both a new branch in the onUpgrade loop and a call at the end of onCreate; otherwise
     * fresh installs and upgrades end with different schemas.
     */
    private static final int DATABASE_VERSION = 12;
    private static final String DATABASE_NAME = "panda.db";
    public static int sectionId = -1;

    /**
     * Each DAO field stays null until its getter first runs, then holds that instance for the life
     * of this helper.
     */
    private PlaceDaoImpl placeDao = null;
    private PlaceGroupDaoImpl placeGroupDao = null;
    private PlaceGroupLinkDaoImpl mPlaceGroupLinkDao = null;
    private ModuleGroupLinkDaoImpl mModuleGroupLinkDao = null;
    private GroupGroupLinkDaoImpl mGroupGroupLinkDao = null;
    private ImageDaoImpl mImageDao = null;
    private PlaceImageDaoImpl mPlaceImageDao = null;
    private RouteDao mRouteDao = null;
    private InstagramImageDao mInstagramImageDao = null;
    private InstagramCommentDao mInstagramCommentDao = null;
    private TTSectionDao mSectionDao = null;
    private TTModuleDao mModuleDao = null;
    private TTInstagramModuleDao mInstagramModuleDao = null;
    private TTCategoryDao mCategoryDao = null;
    private TTGameResultTypeDao mGameResultTypeDao = null;
    private TTGameAnswerDao mGameAnswerDao = null;
    private TTGameAnswerWeightDao mGameAnswerWeightDao = null;
    private TTGameQuestionDao mGameQuestionDao = null;
    private NewsPostDaoImpl newsPostDao = null;
    private NewsPostImageDaoImpl newsPostImageDao = null;
    private PlaceGroupImageDaoImpl groupedGroupImageDao = null;
    private IconDaoImpl iconDao = null;
    private LinkDaoImpl linkDao = null;
    private ImageCreditDaoImpl imageCreditDao = null;
    private ScreenDaoImpl screenDao = null;
    private EventDaoImpl eventDao = null;
    private EventGroupDaoImpl eventGroupDao = null;
    private EventGroupLinkDaoImpl eventGroupLinkDao = null;
    private EventImageDaoImpl eventImageDao = null;
    private EventPlaceLinkDaoImpl eventPlaceLinkDao = null;
    private EventDateDaoImpl eventDateDao = null;

    /**
     * Set to true only inside steps 9, 10 and 12, and only when an ALTER TABLE actually ran;
     * nothing resets it. A fresh install, or an upgrade whose steps only create tables, leaves it
     * false.
     */
    private boolean databaseUpgraded = false;

    /**
     * Passes a null cursor factory, so the platform's default cursor is used.
     */
    public PandaDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * On an empty database all twelve steps run in order. Steps 9, 10 and 12 get isUpgrade false,
     * because createTable builds each table from the current entity class and so should not need
     * their ALTERs. Steps 3 and 4 drop tables that step 1 made moments earlier, which costs no
     * data here.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            version1_create(connectionSource);
            version2_create(connectionSource);
            version3_create(connectionSource);
            version4_create(connectionSource);
            version5_create(connectionSource);
            version6_create(connectionSource);
            version7_create(connectionSource);
            version8_create(connectionSource);
            version9_create(connectionSource, false);
            version10_create(connectionSource, false);
            version11_create(connectionSource);
            version12_create(db, connectionSource, false);
        }
        catch (SQLException e) {
            Log.e(Tag, "Database could not be created.");
            e.printStackTrace();
            throw new RuntimeException();
        }
    }

    /**
     * The loop begins at oldVersion + 1, so step 1 is never reached from here; its tables are
     * assumed to exist in any database that has a stored version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Every step from the one after oldVersion up to newVersion runs, in order, so moving
            // from 10 to 12 applies version11_create and then version12_create. The raw ALTER
            // statements of steps 9 and 10 run only on a table that an earlier step in this chain
            // has not just created with those columns.
            for (int version = oldVersion + 1; version <= newVersion; version++) {
                if (version == 2) {
                    version2_create(connectionSource);
                } else if (version == 3) {
                    version3_create(connectionSource);
                } else if (version == 4) {
                    version4_create(connectionSource);
                } else if (version == 5) {
                    version5_create(connectionSource);
                } else if (version == 6) {
                    version6_create(connectionSource);
                } else if (version == 7) {
                    version7_create(connectionSource);
                } else if (version == 8) {
                    version8_create(connectionSource);
                } else if (version == 9) {
                    // If oldVersion is 6 or more, the modules table predates this upgrade, so the
                    // column must be added. From 5, the loop's own step 6 has just created modules
                    // from the current entity class, and the ALTER is skipped. From 8, the ALTER
                    // adds placesSortMode.
                    version9_create(connectionSource, oldVersion >= 6);
                } else if (version == 10) {
                    // Step 4 drops and recreates places. From 3, that recreation happens earlier
                    // in this same loop, so no ALTER runs. From 9, both ALTERs run and add video
                    // and audioGuide.
                    version10_create(connectionSource, oldVersion >= 4);
                } else if (version == 11) {
                    version11_create(connectionSource);
                } else if (version == 12) {
                    // Always true on upgrade. Step 12 decides per column by inspecting the live
                    // tables rather than by comparing oldVersion.
                    version12_create(db, connectionSource, true);
                }
            }
        } catch (SQLException e) {
            Log.e(Tag, "Database could not be upgraded");
            e.printStackTrace();
            throw new RuntimeException();
        }
    }

    /**
     * The base tables, created only from onCreate.
     */
    private void version1_create(ConnectionSource connectionSource) throws SQLException {
        TableUtils.createTable(connectionSource, Route.class);
        TableUtils.createTable(connectionSource, PlaceImage.class);
        TableUtils.createTable(connectionSource, Place.class);
        TableUtils.createTable(connectionSource, PlaceGroup.class);
        TableUtils.createTable(connectionSource, Image.class);
    }

    private void version2_create(ConnectionSource connectionSource) throws SQLException {
        TableUtils.createTable(connectionSource, InstagramImage.class);
        TableUtils.createTable(connectionSource, InstagramComment.class);
    }

    /**
     * Dropping and recreating discards every existing place row. With ignoreErrors false, a failed
     * drop propagates as SQLException and aborts the whole create or upgrade.
     */
    private void version3_create(ConnectionSource connectionSource) throws SQLException {
        TableUtils.dropTable(connectionSource, Place.class, false);
        TableUtils.createTable(connectionSource, Place.class);
    }

    /**
     * Rebuilds places, place groups and routes from their current entity classes, losing their
     * rows, then adds the section and game tables. Any later step that alters these three tables
     * depends on whether this rebuild already ran in the same chain.
     */
    private void version4_create(ConnectionSource connectionSource) throws SQLException {
        TableUtils.dropTable(connectionSource, Place.class, false);
        TableUtils.createTable(connectionSource, Place.class);
        TableUtils.dropTable(connectionSource, PlaceGroup.class, false);
        TableUtils.createTable(connectionSource, PlaceGroup.class);
        TableUtils.dropTable(connectionSource, Route.class, false);
        TableUtils.createTable(connectionSource, Route.class);
        TableUtils.createTable(connectionSource, TTSection.class);
        TableUtils.createTable(connectionSource, TTGameAnswer.class);
        TableUtils.createTable(connectionSource, TTGameAnswerWeight.class);
        TableUtils.createTable(connectionSource, TTGameQuestion.class);
        TableUtils.createTable(connectionSource, TTGameResultType.class);
    }

    /**
     * Adds the news post and news post image tables; called from both paths without any condition.
     */
    private void version5_create(ConnectionSource connectionSource) throws SQLException {
        TableUtils.createTable(connectionSource, NewsPost.class);
        TableUtils.createTable(connectionSource, NewsPostImage.class);
    }

    private void version6_create(ConnectionSource connectionSource) throws SQLException {
        TableUtils.createTable(connectionSource, PlaceGroupImage.class);
        TableUtils.createTable(connectionSource, TTModule.class);
        TableUtils.createTable(connectionSource, TTCategory.class);
        TableUtils.createTable(connectionSource, Icon.class);
    }

    private void version7_create(ConnectionSource connectionSource) throws SQLException {
        TableUtils.createTable(connectionSource, Link.class);
        TableUtils.createTable(connectionSource, ImageCredit.class);
        TableUtils.createTable(connectionSource, Screen.class);
        TableUtils.createTable(connectionSource, TTInstagramModule.class);
    }

    private void version8_create(ConnectionSource connectionSource) throws SQLException {
        TableUtils.createTable(connectionSource, PlaceGroupLink.class);
    }

    /**
     * The two link tables are created on both paths; only the column addition depends on
     * isUpgrade.
     */
    private void version9_create(ConnectionSource connectionSource, boolean isUpgrade) throws SQLException {
        TableUtils.createTable(connectionSource, ModuleGroupLink.class);
        TableUtils.createTable(connectionSource, GroupGroupLink.class);

        if (isUpgrade) {
            TTModuleDao moduleDao = getModuleDao();
            // executeRaw sends the statement directly to SQLite. The module DAO is used only as a
            // way to reach the connection. If the column already exists, SQLite fails the
            // statement and the SQLException ends the upgrade.
            moduleDao.executeRaw("ALTER TABLE `modules` ADD COLUMN placesSortMode VARCHAR;");
            databaseUpgraded = true;
        }
    }

    /**
     * Adds no tables, so on a fresh install this step does nothing.
     */
    private void version10_create(ConnectionSource connectionSource, boolean isUpgrade) throws SQLException {
        if (isUpgrade) {
            PlaceDaoImpl placeDao = getPlaceDao();
            // The two columns go in as separate statements because SQLite's ALTER TABLE adds one
            // column at a time. If the second fails, the first stays applied within the same
            // failed upgrade.
            placeDao.executeRaw("ALTER TABLE `places` ADD COLUMN video VARCHAR;");
            placeDao.executeRaw("ALTER TABLE `places` ADD COLUMN audioGuide VARCHAR;");

            databaseUpgraded = true;
        }
    }

    /**
     * Adds the six event tables on both paths without conditions; a later change to these tables
     * would need its own column step.
     */
    private void version11_create(ConnectionSource connectionSource) throws SQLException {
        TableUtils.createTable(connectionSource, Event.class);
        TableUtils.createTable(connectionSource, EventGroup.class);
        TableUtils.createTable(connectionSource, EventGroupLink.class);
        TableUtils.createTable(connectionSource, EventImage.class);
        TableUtils.createTable(connectionSource, EventPlaceLink.class);
        TableUtils.createTable(connectionSource, EventDate.class);
    }

    /**
     * Unlike steps 9 and 10, this step checks each column before adding it, so it is correct
     * whether or not the table was rebuilt earlier in the same upgrade.
     */
    private void version12_create(SQLiteDatabase db, ConnectionSource connectionSource, boolean isUpgrade) throws SQLException {
        if (isUpgrade) {
            Cursor cursor = null;
            try {
                // Only add the columns that are not present yet
                cursor = db.rawQuery("SELECT * FROM `modules`", null);
                if (cursor.getColumnIndex("note") < 0) {
                    TTModuleDao moduleDao = getModuleDao();
                    moduleDao.executeRaw("ALTER TABLE `modules` ADD COLUMN note VARCHAR;");

                    databaseUpgraded = true;

                    Log.i(Tag, "Module table added note");
                }
                // The first cursor is closed here before the variable is reassigned, because the
                // finally block can only reach whichever cursor the variable holds last.
                cursor.close();
                cursor = db.rawQuery("SELECT * FROM `categories`", null);
                // Checked independently of note, so one column can be added while the other is
                // left alone if it is already present.
                if (cursor.getColumnIndex("filterIcon") < 0) {
                    TTCategoryDao catDao = getCategoryDao();
                    catDao.executeRaw("ALTER TABLE `categories` ADD COLUMN filterIcon VARCHAR;");

                    databaseUpgraded = true;

                    Log.i(Tag, "Categories table added filter icon");
                }

            } finally {
                // Covers both exceptions thrown mid-step and the normal path, where this closes
                // the categories cursor.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

    }

    /**
     * Each getter follows this pattern. getDao returns the DAO that OrmLite builds for the entity
     * class, and the cast succeeds only if that DAO is an instance of the concrete type; otherwise
     * a ClassCastException is thrown. The log call is the only record of the SQLException, because
     * the thrown RuntimeException is created without it.
     */
    public PlaceDaoImpl getPlaceDao() {
        if(placeDao == null) {
            try {
                placeDao = (PlaceDaoImpl) getDao(Place.class);
                // The back-reference is set once, when the DAO is first cached, and is not set
                // again on later calls.
                placeDao.dbHelper = this;
            } catch (SQLException e) {
                Log.e(Tag, "Failed to create DAO.", e);
                throw new RuntimeException();
            }
        }
        return this.placeDao;
    }

    public PlaceGroupDaoImpl getPlaceGroupDao() {
        if(placeGroupDao == null) {
            try {
                placeGroupDao = (PlaceGroupDaoImpl) getDao(PlaceGroup.class);
                placeGroupDao.dbHelper = this;
            }
            catch (SQLException e) {
                Log.e(Tag, "Failed to create DAO.", e);
                throw new RuntimeException();
            }
        }
        return this.placeGroupDao;
    }

    public PlaceGroupLinkDaoImpl getPlaceGroupLinkDao() {
        if(mPlaceGroupLinkDao == null) {
            try {
                mPlaceGroupLinkDao = (PlaceGroupLinkDaoImpl) getDao(PlaceGroupLink.class);
                mPlaceGroupLinkDao.dbHelper = this;
            }
            catch (SQLException e) {
                Log.e(Tag, "Failed to create DAO.", e);
                throw new RuntimeException();
            }
        }
        return this.mPlaceGroupLinkDao;
    }

    public ModuleGroupLinkDaoImpl getModuleGroupLinkDao() {
        if(mModuleGroupLinkDao == null) {
            try {
                mModuleGroupLinkDao = (ModuleGroupLinkDaoImpl) getDao(ModuleGroupLink.class);
                mModuleGroupLinkDao.dbHelper = this;
            }
            catch (SQLException e) {
                Log.e(Tag, "Failed to create DAO.", e);
                throw new RuntimeException();
            }
        }
        return this.mModuleGroupLinkDao;
    }

    public GroupGroupLinkDaoImpl getGroupGroupLinkDao() {
        if(mGroupGroupLinkDao == null) {
            try {
                mGroupGroupLinkDao = (GroupGroupLinkDaoImpl) getDao(GroupGroupLink.class);
                mGroupGroupLinkDao.dbHelper = this;
            }
            catch (SQLException e) {
                Log.e(Tag, "Failed to create DAO.", e);
                throw new RuntimeException();
            }
        }
        return this.mGroupGroupLinkDao;
    }

    /**
     * From here through getInstagramModuleDao the catch blocks do not log, so a failure shows only
     * as an unchecked RuntimeException with no message.
     */
    public ImageDaoImpl getImageDao() {
        if(mImageDao == null) {
            try {
                mImageDao = (ImageDaoImpl)getDao(Image.class);
                mImageDao.dbHelper = this;
            } catch (SQLException e) {
                throw new RuntimeException();
            }
        }
        return this.mImageDao;
    }

    public PlaceImageDaoImpl getPlaceImageDao() {
        if(mPlaceImageDao == null) {
            try {
                mPlaceImageDao = (PlaceImageDaoImpl)getDao(PlaceImage.class);
                mPlaceImageDao.dbHelper = this;
            } catch (SQLException e) {
                throw new RuntimeException();
            }
        }
        return this.mPlaceImageDao;
    }

    public RouteDao getRouteDao() {
        if(mRouteDao == null) {
            try {
                mRouteDao = (RouteDao) getDao(Route.class);
                mRouteDao.dbHelper = this;
            } catch (SQLException e) {
                throw new RuntimeException();
            }
        }
        return this.mRouteDao;
    }

    public InstagramImageDao getInstagramImageDao() {
        if(mInstagramImageDao == null) {
            try {
                mInstagramImageDao = (InstagramImageDao) getDao(InstagramImage.class);
                mInstagramImageDao.dbHelper = this;

            } catch (SQLException e) {
                throw new RuntimeException();
            }
        }
        return this.mInstagramImageDao;
    }

    public InstagramCommentDao getInstagramCommentDao() {
        if(mInstagramCommentDao == null) {
            try {
                mInstagramCommentDao = (InstagramCommentDao) getDao(InstagramComment.class);
                mInstagramCommentDao.dbHelper = this;
            } catch (SQLException e) {
                throw new RuntimeException();
            }
        }
        return this.mInstagramCommentDao;
    }

    public TTSectionDao getSectionDao() {
        if(mSectionDao == null) {
            try {
                mSectionDao = (TTSectionDao) getDao(TTSection.class);
                mSectionDao.dbHelper = this;
            } catch (SQLException e) {
                throw new RuntimeException();
            }
        }
        return this.mSectionDao;
    }

    /**
     * Steps 9 and 12 call this during onUpgrade. At that point it caches the DAO in mModuleDao,
     * and later callers receive that same instance.
     */
    public TTModuleDao getModuleDao() {
        if(mModuleDao == null) {
            try {
                mModuleDao = (TTModuleDao) getDao(TTModule.class);
                mModuleDao.dbHelper = this;
            } catch (SQLException e) {
                throw new RuntimeException();
            }
        }
        return this.mModuleDao;
    }

    public TTInstagramModuleDao getInstagramModuleDao() {
        if(mInstagramModuleDao == null) {
            try {
                mInstagramModuleDao = (TTInstagramModuleDao) getDao(TTInstagramModule.class);
                mInstagramModuleDao.dbHelper = this;
            } catch (SQLException e) {
                throw new RuntimeException();
            }
        }
        return this.mInstagramModuleDao;
    }

    /**
     * Step 12 calls this to run its categories ALTER, which caches the DAO during the upgrade just
     * as getModuleDao does.
     */
    public TTCategoryDao getCategoryDao() {
        if(mCategoryDao == null) {
            try {
                mCategoryDao = (TTCategoryDao) getDao(TTCategory.class);
                mCategoryDao.dbHelper = this;
            } catch (SQLException e) {
                throw new RuntimeException();
            }
        }
        return this.mCategoryDao;
    }

    /**
     * This and the next three game getters only cast and cache the DAO; none of them assigns a
     * dbHelper field.
     */
    public TTGameResultTypeDao getGameResultTypeDao() {
        if(mGameResultTypeDao == null) {
            try {
                mGameResultTypeDao = (TTGameResultTypeDao) getDao(TTGameResultType.class);
            } catch (SQLException e) {
                throw new RuntimeException();
            }
        }
        return mGameResultTypeDao;
    }

    public TTGameAnswerDao getGameAnswerDao() {
        if(mGameAnswerDao == null) {
            try {
                mGameAnswerDao = (TTGameAnswerDao) getDao(TTGameAnswer.class);
            } catch (SQLException e) {
                throw new RuntimeException();
            }
        }
        return mGameAnswerDao;
    }

    public TTGameAnswerWeightDao getGameAnswerWeightDao() {
        if(mGameAnswerWeightDao == null) {
            try {
                mGameAnswerWeightDao = (TTGameAnswerWeightDao) getDao(TTGameAnswerWeight.class);
            } catch (SQLException e) {
                throw new RuntimeException();
            }
        }
        return mGameAnswerWeightDao;
    }

    public TTGameQuestionDao getGameQuestionDao() {
        if(mGameQuestionDao == null) {
            try {
                mGameQuestionDao = (TTGameQuestionDao) getDao(TTGameQuestion.class);
            } catch (SQLException e) {
                throw new RuntimeException();
            }
        }
        return mGameQuestionDao;
    }

    public NewsPostDaoImpl getNewsPostDao() {
        if(newsPostDao == null) {
            try {
                newsPostDao = (NewsPostDaoImpl)getDao(NewsPost.class);
                newsPostDao.dbHelper = this;
            } catch (SQLException e) {
                Log.e(Tag, "Failed to create DAO.", e);
                throw new RuntimeException();
            }
        }
        return this.newsPostDao;
    }

    public NewsPostImageDaoImpl getNewsPostImageDao() {
        if(newsPostImageDao == null) {
            try {
                newsPostImageDao = (NewsPostImageDaoImpl)getDao(NewsPostImage.class);
                newsPostImageDao.dbHelper = this;
            } catch (SQLException e) {
                throw new RuntimeException();
            }
        }
        return this.newsPostImageDao;
    }

    /**
     * Despite its name, this returns the DAO for PlaceGroupImage and caches it in
     * groupedGroupImageDao.
     */
    public PlaceGroupImageDaoImpl getGroupedGroupImageDao() {
        if(groupedGroupImageDao == null) {
            try {
                groupedGroupImageDao = (PlaceGroupImageDaoImpl)getDao(PlaceGroupImage.class);
                groupedGroupImageDao.dbHelper = this;
            } catch (SQLException e) {
                Log.e(Tag, "Failed to create DAO.", e);
                throw new RuntimeException();
            }
        }
        return this.groupedGroupImageDao;
    }

    public IconDaoImpl getIconDao() {
        if(iconDao == null) {
            try {
                iconDao = (IconDaoImpl)getDao(Icon.class);
                iconDao.dbHelper = this;
            } catch (SQLException e) {
                Log.e(Tag, "Failed to create DAO.", e);
                throw new RuntimeException();
            }
        }
        return this.iconDao;
    }

    public LinkDaoImpl getLinkDao() {
        if(linkDao == null) {
            try {
                linkDao = (LinkDaoImpl)getDao(Link.class);
                linkDao.dbHelper = this;
            } catch (SQLException e) {
                Log.e(Tag, "Failed to create DAO.", e);
                throw new RuntimeException();
            }
        }
        return this.linkDao;
    }

    public ImageCreditDaoImpl getImageCreditDao() {
        if(imageCreditDao == null) {
            try {
                imageCreditDao = (ImageCreditDaoImpl)getDao(ImageCredit.class);
                imageCreditDao.dbHelper = this;
            } catch (SQLException e) {
                Log.e(Tag, "Failed to create DAO.", e);
                throw new RuntimeException();
            }
        }
        return this.imageCreditDao;
    }

    public ScreenDaoImpl getScreenDao(){
        if(screenDao == null){
            try{
                screenDao = (ScreenDaoImpl)getDao(Screen.class);
                screenDao.dbHelper = this;
            }catch (SQLException e){
                Log.e(Tag, "Failed to create DAO.", e);
                throw new RuntimeException();
            }
        }
        return this.screenDao;
    }

    public EventDaoImpl getEventDao() {
        if(eventDao == null) {
            try {
                eventDao = (EventDaoImpl)getDao(Event.class);
                eventDao.dbHelper = this;
            } catch (SQLException e) {
                Log.e(Tag, "Failed to create DAO.", e);
                throw new RuntimeException();
            }
        }
        return this.eventDao;
    }

    public EventGroupDaoImpl getEventGroupDao() {
        if(eventGroupDao == null) {
            try {
                eventGroupDao = (EventGroupDaoImpl)getDao(EventGroup.class);
                eventGroupDao.dbHelper = this;
            } catch (SQLException e) {
                Log.e(Tag, "Failed to create DAO.", e);
                throw new RuntimeException();
            }
        }
        return this.eventGroupDao;
    }

    public EventGroupLinkDaoImpl getEventGroupLinkDao() {
        if(eventGroupLinkDao == null) {
            try {
                eventGroupLinkDao = (EventGroupLinkDaoImpl)getDao(EventGroupLink.class);
                eventGroupLinkDao.dbHelper = this;
            } catch (SQLException e) {
                Log.e(Tag, "Failed to create DAO.", e);
                throw new RuntimeException();
            }
        }
        return this.eventGroupLinkDao;
    }

    public EventImageDaoImpl getEventImageDao() {
        if(eventImageDao == null) {
            try {
                eventImageDao = (EventImageDaoImpl)getDao(EventImage.class);
                eventImageDao.dbHelper = this;
            } catch (SQLException e) {
                Log.e(Tag, "Failed to create DAO.", e);
                throw new RuntimeException();
            }
        }
        return this.eventImageDao;
    }

    public EventPlaceLinkDaoImpl getEventPlaceLinkDao() {
        if(eventPlaceLinkDao == null) {
            try {
                eventPlaceLinkDao = (EventPlaceLinkDaoImpl)getDao(EventPlaceLink.class);
                eventPlaceLinkDao.dbHelper = this;
            } catch (SQLException e) {
                Log.e(Tag, "Failed to create DAO.", e);
                throw new RuntimeException();
            }
        }
        return this.eventPlaceLinkDao;
    }

    public EventDateDaoImpl getEventDateDao() {
        if(eventDateDao == null) {
            try {
                eventDateDao = (EventDateDaoImpl)getDao(EventDate.class);
                eventDateDao.dbHelper = this;
            } catch (SQLException e) {
                Log.e(Tag, "Failed to create DAO.", e);
                throw new RuntimeException();
            }
        }
        return this.eventDateDao;
    }

    /**
     * Reports whether any column-adding statement ran while this helper instance opened the
     * database. Before the database has been opened through this helper, it reads false.
     */
    public boolean isDatabaseUpgraded() {
        return databaseUpgraded;
    }

}
