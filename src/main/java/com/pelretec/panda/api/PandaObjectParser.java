/*
 * Turns server JSON into stored ORMLite rows. parseResult walks a full response in the order
 * categories, sections, then the quiz game. updateSection refreshes one section, and both paths
 * lead to createOrUpdateSection and updateSectionElementsForSection, which store modules, place
 * data through PlacesParser, images, and event data through EventsParser. The createOrUpdate
 * methods build an entity with the shared Gson instance, attach its parent where it has one, save
 * it, and for modules, questions and answers delete and rebuild the child rows. The category cache
 * and the preloading flag live on the instance, so earlier calls shape later ones.
 */
package com.pelretec.panda.api;

import android.util.Log;

import com.pelretec.panda.model.Image;
import com.pelretec.panda.model.ImageCredit;
import com.pelretec.panda.model.ImageCreditDaoImpl;
import com.pelretec.panda.model.ImageDaoImpl;
import com.pelretec.panda.model.InstagramComment;
import com.pelretec.panda.model.InstagramCommentDao;
import com.pelretec.panda.model.InstagramImage;
import com.pelretec.panda.model.InstagramImageDao;
import com.pelretec.panda.model.Link;
import com.pelretec.panda.model.LinkDaoImpl;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Screen;
import com.pelretec.panda.model.ScreenDaoImpl;
import com.pelretec.panda.model.TTCategory;
import com.pelretec.panda.model.TTCategoryDao;
import com.pelretec.panda.model.TTGameAnswer;
import com.pelretec.panda.model.TTGameAnswerDao;
import com.pelretec.panda.model.TTGameAnswerWeight;
import com.pelretec.panda.model.TTGameAnswerWeightDao;
import com.pelretec.panda.model.TTGameQuestion;
import com.pelretec.panda.model.TTGameQuestionDao;
import com.pelretec.panda.model.TTGameResultType;
import com.pelretec.panda.model.TTGameResultTypeDao;
import com.pelretec.panda.model.TTInstagramModule;
import com.pelretec.panda.model.TTInstagramModuleDao;
import com.pelretec.panda.model.TTModule;
import com.pelretec.panda.model.TTModuleDao;
import com.pelretec.panda.model.TTSection;
import com.pelretec.panda.model.TTSectionDao;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State persists across calls: categories cached by parseResult or updateSection stay available to
 * getCategory, and the preloading flag stays set until changed.
 */
public class PandaObjectParser {
    private static final String Tag = "PandaObjectParser";

    protected PandaDbHelper mDbHelper;
    protected Gson mGsonParser;
    /**
     * Read only by createOrUpdateImage, so it must be set through setPreloadingOperation before
     * parsing for the images of that pass to be marked as preloaded content.
     */
    protected boolean mIsPreloadingOperation = false;

    private PlacesParser mPlacesParser;
    private EventsParser mEventsParser;
    /**
     * Keyed by the category's own id field as parsed from JSON or read from the database; a later
     * category with the same id replaces the earlier entry.
     */
    private Map<Integer, TTCategory> categoriesByIds = new HashMap<Integer, TTCategory>();

    /**
     * Builds one Gson configuration and hands it, together with the helper and this parser, to
     * both sub-parsers, so dates and field filtering behave the same across all parsing.
     */
    public PandaObjectParser(PandaDbHelper dbHelper){
        mDbHelper = dbHelper;
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new DateTypeAdapter());

        //Exclude all fields not marked with SerializedName attribute
        builder.addDeserializationExclusionStrategy(new ExclusionStrategy() {
            // Deserialization fills only fields annotated with SerializedName; other fields keep
            // their Java defaults until code here assigns them, such as module.section or
            // image.username.
            public boolean shouldSkipField(FieldAttributes fieldAttrs) {
                return (fieldAttrs.getAnnotation(SerializedName.class) == null);
            }

            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        });
        mGsonParser = builder.create();
        // The sub-parsers get this instance as well, which gives them access to shared state such
        // as getCategory and the preloading flag.
        mPlacesParser = new PlacesParser(this, mDbHelper, mGsonParser);
        mEventsParser = new EventsParser(this, mDbHelper, mGsonParser);
    }

    public void setPreloadingOperation (boolean isPreloading){
        mIsPreloadingOperation = isPreloading;
    }

    public boolean isPreloadingOperation(){
        return mIsPreloadingOperation;
    }

    /**
     * Processes the blocks in a fixed order: categories first, so the cache is filled before
     * sections are parsed, then sections, then the game. shouldLoadSectionContent decides whether
     * each section's modules, places, images and events are parsed too, or only the section row
     * itself.
     */
    public void parseResult(JSONObject result, boolean shouldLoadSectionContent){
        TTSectionDao sectionDao = mDbHelper.getSectionDao();
        try{
            // Each block runs between turning auto-commit off and back on through the section DAO,
            // which groups that block's writes. An SQLException logs a message and skips every
            // later block.
            sectionDao.setAutoCommit(false);
            JSONArray categoriesJsonArray = result.optJSONArray("categories");
            if (categoriesJsonArray != null){
                TTCategoryDao categoryDao = mDbHelper.getCategoryDao();
                for (int i = 0; i < categoriesJsonArray.length(); i++) {
                    JSONObject categoriesObject = categoriesJsonArray.optJSONObject(i);
                    if (categoriesObject != null) {
                        TTCategory cat = createOrUpdateCategory(categoriesObject, categoryDao);
                        // Fills the cache that getCategory reads.
                        categoriesByIds.put(cat.id, cat);
                    }
                }
            }
            sectionDao.setAutoCommit(true);

            sectionDao.setAutoCommit(false);
            JSONArray sectionsJsonArray = result.optJSONArray("sections");
            Log.i(Tag, "SECTIONS JSON: " + sectionsJsonArray );
            if (sectionsJsonArray != null){
                for (int i = 0; i < sectionsJsonArray.length(); i++) {
                    JSONObject sectionObject = sectionsJsonArray.optJSONObject(i);
                    if (sectionObject != null) {
                        // Sections found as non-object entries in the array are skipped, as they
                        // are for categories and questions.
                        createOrUpdateSection(sectionObject, sectionDao, shouldLoadSectionContent);
                    }
                }
            }
            sectionDao.setAutoCommit(true);

            sectionDao.setAutoCommit(false);
            JSONObject gameJsonObject = result.optJSONObject("game");
            if (gameJsonObject != null){
                JSONArray resultTypes = gameJsonObject.optJSONArray("possible_results");
                if (resultTypes != null){
                    for (int i = 0; i < resultTypes.length(); i++) {
                        JSONObject resultType = resultTypes.optJSONObject(i);
                        if (resultType != null) {
                            // Result types are upserted one by one; stored types missing from this
                            // response are not removed here.
                            createOrUpdateResultType(resultType, mDbHelper.getGameResultTypeDao());
                        }
                    }
                }

                TTGameQuestionDao gameQuestionDao = mDbHelper.getGameQuestionDao();
                // Every stored question is deleted before the new ones are inserted, so questions
                // dropped from the response disappear. A failed delete is only printed, and the
                // insert goes ahead.
                DeleteBuilder<TTGameQuestion, Integer> questionDeleteBuilder = gameQuestionDao.deleteBuilder();
                try {
                    questionDeleteBuilder.delete();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                JSONArray questions = gameJsonObject.optJSONArray("questions");
                if (questions != null){
                    for (int i = 0; i < questions.length(); i++) {
                        JSONObject question = questions.optJSONObject(i);
                        if (question != null) {
                            createOrUpdateQuestion(question, gameQuestionDao);
                        }
                    }
                }
            }
            sectionDao.setAutoCommit(true);
        } catch(SQLException ex) {
            // Only the message is logged; the auto-commit setting is left as it stood when the
            // exception was thrown.
            Log.i(Tag, "Exception in parseResult: "+ex.getMessage());
        }
    }

    /**
     * Refreshes one section from a single-section payload. If the section is already stored, only
     * its elements are rebuilt; otherwise the section row is created first with sectionId and then
     * its elements are built.
     */
    public void updateSection(int sectionId, JSONObject sectionJSON) {

        // parse categories if we haven't done that before:
        if (categoriesByIds.size() == 0) {
            // then load them from the DB:
            try {
                // Loads the category cache from the database when parseResult has not filled it on
                // this instance, so place parsing can still resolve categories by id.
                TTCategoryDao catDao = mDbHelper.getCategoryDao();
                List<TTCategory> categories = catDao.queryForAll();
                Iterator<TTCategory> it = categories.iterator();
                while (it.hasNext()) {
                    TTCategory cat = it.next();
                    categoriesByIds.put(cat.id, cat);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }



        // first retrieve the section by id from the db:
        TTSectionDao dao = mDbHelper.getSectionDao();
        TTSection section = null;

        try {
            QueryBuilder<TTSection, Integer> sectionBuilder = dao.queryBuilder();
            // Matches on the "id" column, which holds the id parsed from JSON, not on the local
            // _id key.
            section = dao.queryForFirst(sectionBuilder.where().eq("id", sectionId).prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (section != null) {
            // if section in DB, update its dependencies:
            updateSectionElementsForSection(section, sectionJSON);

        } else {
            // else insert it, and it's dependencies in the DB:
            // insert section id into provided JSON:
            try {
                // Writes sectionId into the payload so that the section Gson builds carries that
                // id when createOrUpdateSection stores it.
                sectionJSON.put("id", sectionId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Passes true so the elements are parsed straight after the new row is saved.
            createOrUpdateSection(sectionJSON, dao, true);
        }
    }


    /**
     * Returns the parsed section even when it was neither created nor updated, and whatever was
     * parsed when an SQLException was caught. Elements are rebuilt only when the save reports a
     * create or update and the flag is set.
     */
    public TTSection createOrUpdateSection(JSONObject sectionObject, TTSectionDao dao, boolean doSectionElementsUpdate){
        TTSection section = null;
        try {
            section = mGsonParser.fromJson(sectionObject.toString(), TTSection.class);
            Dao.CreateOrUpdateStatus status = dao.createOrUpdateID(section);
            if (status.isCreated() || status.isUpdated()) {
                Log.i(Tag, String.format("Section added or updated: %s (%f, %f)", section.name, section.latitude, section.longitude));
                if (doSectionElementsUpdate) {
                    // Reloads the stored row into the object before it is handed on as the parent
                    // of modules, places and images.
                    dao.refresh(section);
                    updateSectionElementsForSection(section, sectionObject);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return section;
    }

    /**
     * Steps run in a fixed order. Modules and place groups are written before
     * connectModulesAndGroups links them, places are written before connectPlacesAndGroups, and
     * events are written before connectEventsAndGroups. An SQLException in any step is printed and
     * skips all remaining steps.
     */
    public void updateSectionElementsForSection(TTSection section, JSONObject sectionObject) {
        try{
            parseModules(section, sectionObject);

            mPlacesParser.parsePlaceGroups(sectionObject, section);
            mPlacesParser.connectGroupsAndGroups(sectionObject);
            // Reads the same module_configs array that parseModules has just stored.
            mPlacesParser.connectModulesAndGroups(sectionObject.optJSONArray("module_configs"));

            mPlacesParser.parsePlaces(sectionObject, section);
            mPlacesParser.parseRoutes(sectionObject, section);
            mPlacesParser.connectPlacesAndGroups(sectionObject);

            ImageDaoImpl imageDao = mDbHelper.getImageDao();
            JSONArray imagesArray = sectionObject.optJSONArray("images");
            // When the section is null or the payload has no images array, no image is saved and
            // none is deleted.
            if ((section != null) && (imagesArray != null)){
                List<Integer> itemsToKeep = new ArrayList<Integer>();
                for (int i = 0; i < imagesArray.length(); i++) {
                    JSONObject imageObject = imagesArray.optJSONObject(i);
                    if (imageObject != null) {
                        // The 1-based position becomes the image id when the image has a uuid. For
                        // example, three images get ids 1, 2 and 3 in array order.
                        Image createdOrUpdatedImage =  createOrUpdateImage(imageObject, imageDao, i+1);
                        itemsToKeep.add(createdOrUpdatedImage._id);
                    }
                }
                DeleteBuilder<Image, Integer> deleteBuilder = imageDao.deleteBuilder();
                // Deletes every Image whose _id was not saved in this pass and that no place,
                // group, event or news post links to, so the images in use, also in other
                // sections, stay.
                deleteBuilder.where().notIn("_id", itemsToKeep)
                        .and().notIn("_id", mDbHelper.getPlaceImageDao().queryBuilder().selectColumns("image"))
                        .and().notIn("_id", mDbHelper.getGroupedGroupImageDao().queryBuilder().selectColumns("image"))
                        .and().notIn("_id", mDbHelper.getEventImageDao().queryBuilder().selectColumns("image"))
                        .and().notIn("_id", mDbHelper.getNewsPostImageDao().queryBuilder().selectColumns("image"));
                deleteBuilder.delete();
            }

            // The events parser receives the places parser together with the section.
            mEventsParser.parseEvents(sectionObject, section, mPlacesParser);
            mEventsParser.parseEventGroups(sectionObject, section);
            mEventsParser.connectEventsAndGroups(sectionObject);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Upserts the section's module configs and prunes the section's stored TTModule rows that the
     * payload no longer lists. For example, if modules with _id 4 and 7 are stored and the JSON
     * now holds only the one saved as 4, the row with _id 7 is deleted.
     */
    private void parseModules(TTSection section, JSONObject sectionObject) throws SQLException{
        JSONArray modulesArray = sectionObject.optJSONArray("module_configs");
        TTModuleDao moduleDao = mDbHelper.getModuleDao();
        TTInstagramModuleDao instagramModuleDao = mDbHelper.getInstagramModuleDao();
        // The delete builders are created once and reset before each use, which clears the where
        // clause left over from the previous module.
        DeleteBuilder<Link, Integer> linkDeleteBuilder = mDbHelper.getLinkDao().deleteBuilder();
        DeleteBuilder<ImageCredit, Integer> imageCreditsDeleteBuilder = mDbHelper.getImageCreditDao().deleteBuilder();
        DeleteBuilder<Screen, Integer> screensDeleteBuilder = mDbHelper.getScreenDao().deleteBuilder();
        if ((section != null) && (modulesArray != null)){
            List<Integer> itemsToKeep = new ArrayList<Integer>();
            for (int i = 0; i < modulesArray.length(); i++) {
                JSONObject moduleObject = modulesArray.optJSONObject(i);
                if (moduleObject != null) {
                    // Instagram modules parsing
                    if (moduleObject.optString("module_type").toLowerCase().contains("instagram")) {
                        TTInstagramModule createdOrUpdatedInstagramModule = createOrUpdateInstagramModule(moduleObject, instagramModuleDao, section);
                        if (createdOrUpdatedInstagramModule != null) {
                            Log.i(Tag, String.format("-- Added module with module type %s", createdOrUpdatedInstagramModule.moduleType));
                            // The _id is added to the keep list, but the final pruning runs only
                            // on the TTModule table.
                            itemsToKeep.add(createdOrUpdatedInstagramModule._id);
                        }
                    }
                    // Other modules parsing
                    else {
                        TTModule createdOrUpdatedModule = createOrUpdateModule(moduleObject, moduleDao, section);
                        // A module that failed to parse has nothing to link.
                        if (createdOrUpdatedModule == null) {
                            continue;
                        }
                        // Existing links, image credits and screens of this module are deleted
                        // before being rebuilt from the payload, so removed entries do not linger
                        // and reordered ones get fresh order values.
                        linkDeleteBuilder.reset();
                        linkDeleteBuilder.where().eq("module", createdOrUpdatedModule);
                        linkDeleteBuilder.delete();

                        imageCreditsDeleteBuilder.reset();
                        imageCreditsDeleteBuilder.where().eq("module", createdOrUpdatedModule);
                        imageCreditsDeleteBuilder.delete();

                        screensDeleteBuilder.reset();
                        screensDeleteBuilder.where().eq("module", createdOrUpdatedModule);
                        screensDeleteBuilder.delete();

                        // optString returns an empty string for a missing key, so a module without
                        // "url" gets an empty moduleUrl, not null.
                        String moduleUrl = moduleObject.optString("url");
                        if (moduleUrl != null) createdOrUpdatedModule.moduleUrl= moduleUrl;
                        JSONArray linksArray = moduleObject.optJSONArray("links");
                        if (linksArray != null){
                            LinkDaoImpl linkDao = mDbHelper.getLinkDao();
                            for (int j = 0; j < linksArray.length(); j++) {
                                JSONObject linkObject = linksArray.optJSONObject(j);
                                if (linkObject != null) {
                                    // The order values are 1-based positions in the array, and the
                                    // same holds for credits and screens.
                                    createOrUpdateLink(linkObject, linkDao, createdOrUpdatedModule, j + 1);
                                }
                            }
                        }

                        JSONArray creditsArray = moduleObject.optJSONArray("image_credits");
                        if (creditsArray != null){
                            ImageCreditDaoImpl creditDao = mDbHelper.getImageCreditDao();
                            for (int k = 0; k < creditsArray.length(); k++) {
                                JSONObject creditObject = creditsArray.optJSONObject(k);
                                if (creditObject != null) {
                                    createOrUpdateImageCredit(creditObject, creditDao, createdOrUpdatedModule, k+1);
                                }
                            }
                        }

                        JSONArray screensArray = moduleObject.optJSONArray("screens");
                        if (screensArray != null){
                            ScreenDaoImpl screenDao = mDbHelper.getScreenDao();
                            for (int l = 0; l < screensArray.length(); l++) {
                                JSONObject screenObject = screensArray.optJSONObject(l);
                                if (screenObject != null) {
                                    createOrUpdateScreen(screenObject, screenDao, createdOrUpdatedModule, l+1);
                                }
                            }
                        }

                        if (createdOrUpdatedModule != null) {
                            Log.i(Tag, String.format("-- Added module with module type %s", createdOrUpdatedModule.moduleType));
                            itemsToKeep.add(createdOrUpdatedModule._id);
                        }
                    }
                }
            }

            DeleteBuilder<TTModule, Integer> deleteBuilder = moduleDao.deleteBuilder();
            // Limits deletion to this section's modules, so modules of other sections stay.
            deleteBuilder.where().eq("section", section._id).and().notIn("_id", itemsToKeep);
            deleteBuilder.delete();
        }
    }

    /**
     * Stores the images from an Instagram response and returns the pagination cursor
     * next_max_tag_id. The return is null when there is no pagination object, and an empty string
     * when the object lacks the key.
     */
    protected String parseInstagramResult(JSONObject result){
        String nextTagPag = null;
        JSONObject instagramObjects = result.optJSONObject("instagram_objects");
        // Accepts both a wrapper holding "instagram_objects" and the bare response itself. After
        // this fallback, instagramObjects cannot be null.
        if (instagramObjects == null){
            instagramObjects = result;
        }

        if (instagramObjects != null) {
            JSONObject instagramPaginationObj = instagramObjects.optJSONObject("pagination");
            if (instagramPaginationObj != null) {
                nextTagPag = instagramPaginationObj.optString("next_max_tag_id");

                instagramPaginationObj.optString("next_url");
                instagramPaginationObj.optString("min_tag_id");
            }

            JSONArray instagramData = instagramObjects.optJSONArray("data");
            if (instagramData != null) {
                TTSection section = null;
                QueryBuilder<TTSection, Integer> sectionQuery = mDbHelper.getSectionDao().queryBuilder();
                try {
                    // Attaches the images to the section whose id matches the static
                    // PandaDbHelper.sectionId. When none is found or the query fails, the images
                    // are stored without a section.
                    sectionQuery.where().eq("id", PandaDbHelper.sectionId);
                    section = sectionQuery.queryForFirst();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                for (int i = 0; i < instagramData.length(); i++) {
                    JSONObject instagramContentObject = instagramData.optJSONObject(i);
                    if (instagramContentObject != null) {
                        createOrUpdateInstagramImage(instagramContentObject, mDbHelper.getInstagramImageDao(), section);
                    }
                }
            }
        }

        return nextTagPag;
    }

    /**
     * Returns null if Gson throws a syntax error. After an SQLException it returns the unsaved
     * link with its module and order set.
     */
    private Link createOrUpdateLink(JSONObject linkObject, LinkDaoImpl dao, TTModule module, int order) {
        Link link = null;
        try {
            link = mGsonParser.fromJson(linkObject.toString(), Link.class);
            link.module = module;
            link.order = order;
            dao.createOrUpdateUUID(link);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return link;
    }

    private ImageCredit createOrUpdateImageCredit(JSONObject creditObject, ImageCreditDaoImpl dao, TTModule module, int order) {
        ImageCredit imageCredit = null;
        try {
            imageCredit = mGsonParser.fromJson(creditObject.toString(), ImageCredit.class);
            imageCredit.module = module;
            // A credit's id is set to its 1-based position within the module, unlike links and
            // screens, which use the order field.
            imageCredit.id = order;
            dao.createOrUpdateUUID(imageCredit);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return imageCredit;
    }

    private Screen createOrUpdateScreen(JSONObject screenObject, ScreenDaoImpl dao, TTModule module, int order) {
        Screen screen = null;
        try {
            screen = mGsonParser.fromJson(screenObject.toString(), Screen.class);
            screen.module = module;
            screen.order = order;
            dao.createOrUpdateUUID(screen);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return screen;
    }

    /**
     * placesSortMode comes from "places_sort_mode" and falls back to "sort_mode" when that is
     * empty. For example, a payload with only "sort_mode": "distance" stores "distance". When both
     * keys are missing, the value is an empty string.
     */
    private TTModule createOrUpdateModule(JSONObject moduleObject, TTModuleDao dao, TTSection section){
        TTModule module = null;
        try {
            module = mGsonParser.fromJson(moduleObject.toString(), TTModule.class);
            module.placesSortMode = moduleObject.optString("places_sort_mode");
            if (module.placesSortMode == null || module.placesSortMode.isEmpty()) {
                module.placesSortMode = moduleObject.optString("sort_mode");
            }
            module.section = section;
            // The module is saved only after its section is attached, so the stored row references
            // the section.
            dao.createOrUpdateID(module);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return module;
    }

    private TTInstagramModule createOrUpdateInstagramModule(JSONObject moduleObject, TTInstagramModuleDao dao, TTSection section){
        TTInstagramModule module = null;
        try {
            module = mGsonParser.fromJson(moduleObject.toString(), TTInstagramModule.class);
            module.section = section;
            dao.createOrUpdateID(module);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return module;
    }

    /**
     * Only SQLException is caught here; a JsonSyntaxException from Gson reaches the caller. The
     * preloading flag marks every image saved in a preloading pass.
     */
    public Image createOrUpdateImage(JSONObject imageObject, ImageDaoImpl dao, int imageId) {
        Image image = null;
        try {
            image = mGsonParser.fromJson(imageObject.toString(), Image.class);
            // The position is assigned only to images that carry a uuid; the others keep whatever
            // id Gson gave them.
            if (image.uuid != null) image.id = imageId;
            if (isPreloadingOperation()){
                image._isPreloadedContent = true;
            }
            dao.createOrUpdateUUID(image);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Flattens nested objects from the response into the image: user name and picture, tags,
     * caption text, standard and thumbnail URLs, like count, location and comment count. Returns
     * null for any entry whose type is not "image".
     */
    public InstagramImage createOrUpdateInstagramImage(JSONObject imageObject, InstagramImageDao dao, TTSection section) {
        InstagramImage image = null;
        try {
            String objectType = imageObject.optString("type");
            if (objectType.equals("image")) {
                image = mGsonParser.fromJson(imageObject.toString(), InstagramImage.class);
                if (section != null){
                    image.section = section;
                }

                JSONObject userObject = imageObject.optJSONObject("user");
                if (userObject != null) {
                    image.username = userObject.optString("username");
                    image.userImageUrl = userObject.optString("profile_picture");
                }

                JSONArray tagsArray = imageObject.optJSONArray("tags");
                if (tagsArray != null) {
                    // The tags array is converted to String[] through the same Gson instance
                    // before being handed to setTags.
                    image.setTags(mGsonParser.fromJson(tagsArray.toString(), String[].class));
                }

                JSONObject captionObject = imageObject.optJSONObject("caption");
                if (captionObject != null) {
                    image.caption = captionObject.optString("text");
                }

                JSONObject imageUrlsObject = imageObject.optJSONObject("images");
                if (imageUrlsObject != null) {
                    JSONObject fullsizeObject = imageUrlsObject.optJSONObject("standard_resolution");
                    if (fullsizeObject != null) {
                        image.imageUrl = fullsizeObject.optString("url");
                    }
                    JSONObject thumbnailObject = imageUrlsObject.optJSONObject("thumbnail");
                    if (thumbnailObject != null) {
                        image.imageUrlThumb = thumbnailObject.optString("url");
                    }
                }

                JSONObject likesObject = imageObject.optJSONObject("likes");
                if (likesObject != null) {
                    image.likesCount = likesObject.optInt("count");
                }

                JSONObject locationObject = imageObject.optJSONObject("location");
                if (locationObject != null) {
                    // optDouble yields NaN when a coordinate key is missing, so a location without
                    // latitude stores NaN.
                    image.latitude = locationObject.optDouble("latitude");
                    image.longitude = locationObject.optDouble("longitude");
                    image.locationName = locationObject.optString("name");
                }

                JSONObject commentsObject = imageObject.optJSONObject("comments");
                if (commentsObject != null) {
                    image.commentsCount = commentsObject.optInt("count");
                }

                // The image is saved before its comments so that each comment can reference the
                // stored image as its owner.
                dao.createOrUpdateUID(image);
                if (commentsObject != null){
                    // Sets the count again after the save, which changes only the in-memory
                    // object.
                    image.commentsCount = commentsObject.optInt("count");
                    JSONArray commentsDataArray = commentsObject.optJSONArray("data");
                    if (commentsDataArray != null) {
                        for (int i = 0; i < commentsDataArray.length(); i++) {
                            JSONObject commentObject = commentsDataArray.optJSONObject(i);
                            if (commentObject != null) {
                                createOrUpdateInstagramComment(commentObject, image, mDbHelper.getInstagramCommentDao());
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Takes the author's name and picture from the nested "from" object and links the comment to
     * the given image before saving it.
     */
    public InstagramComment createOrUpdateInstagramComment(JSONObject commentObject, InstagramImage ownerImage, InstagramCommentDao dao) {
        InstagramComment comment = null;
        try {
            comment = mGsonParser.fromJson(commentObject.toString(), InstagramComment.class);
            JSONObject fromObject = commentObject.optJSONObject("from");
            if (fromObject != null) {
                comment.username = fromObject.optString("username");
                comment.userImageUrl = fromObject.optString("profile_picture");
            }
            comment.image = ownerImage;

            dao.createOrUpdateUID(comment);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return comment;
    }

    /**
     * Gson parsing runs outside the try block, so a malformed entry throws to parseResult, and
     * only SQLException is caught there.
     */
    public TTGameResultType createOrUpdateResultType(JSONObject resultTypeObject, TTGameResultTypeDao dao){
        TTGameResultType resultType = mGsonParser.fromJson(resultTypeObject.toString(), TTGameResultType.class);
        try {
            dao.createOrUpdateID(resultType);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return resultType;
    }

    /**
     * Answers are replaced only when the save reports a create or an update. The existing answers
     * of this question are deleted by its _id, and the answers in the payload are inserted in
     * their place.
     */
    public TTGameQuestion createOrUpdateQuestion(JSONObject questionObject, TTGameQuestionDao dao){
        TTGameQuestion question = null;
        try {
            question = mGsonParser.fromJson(questionObject.toString(), TTGameQuestion.class);
            Dao.CreateOrUpdateStatus status = dao.createOrUpdateID(question);
            if (status.isCreated() || status.isUpdated()) {
                // The refresh loads the stored row, including _id, which the answer delete and the
                // answers' foreign key rely on.
                dao.refresh(question);
                TTGameQuestion existingQuestion = question;
                JSONArray answersArray = questionObject.optJSONArray("answers");
                TTGameAnswerDao gameAnswerDao = mDbHelper.getGameAnswerDao();
                if (existingQuestion != null) {
                    DeleteBuilder<TTGameAnswer, Integer> deleteBuilder = gameAnswerDao.deleteBuilder();
                    deleteBuilder.where().eq("question", existingQuestion._id);
                    deleteBuilder.delete();
                }
                if (answersArray != null) {
                    for (int i = 0; i < answersArray.length(); i++) {
                        JSONObject answerObject = answersArray.optJSONObject(i);
                        if (answerObject != null) {
                            createOrUpdateAnswerForQuestion(answerObject, gameAnswerDao, question);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return question;
    }

    /**
     * Weights are handled the same way as answers under a question: when the answer was created or
     * updated, its stored weights are deleted by _id and rebuilt from "weights".
     */
    public TTGameAnswer createOrUpdateAnswerForQuestion(JSONObject answerObject, TTGameAnswerDao dao, TTGameQuestion question){
        TTGameAnswer answer = mGsonParser.fromJson(answerObject.toString(), TTGameAnswer.class);
        if (answer != null) answer.question = question;
        try {
            Dao.CreateOrUpdateStatus status = dao.createOrUpdateID(answer);
            if (status.isCreated() || status.isUpdated()) {
                dao.refresh(answer);
                TTGameAnswer existingAnswer = answer;
                JSONArray weightsArray = answerObject.optJSONArray("weights");
                TTGameAnswerWeightDao gameAnswerWeightDao = mDbHelper.getGameAnswerWeightDao();
                if (existingAnswer != null) {
                    DeleteBuilder<TTGameAnswerWeight, Integer> deleteBuilder = gameAnswerWeightDao.deleteBuilder();
                    deleteBuilder.where().eq("answer", existingAnswer._id);
                    deleteBuilder.delete();
                }
                if (weightsArray != null) {
                    for (int i = 0; i < weightsArray.length(); i++) {
                        JSONObject weightObject = weightsArray.optJSONObject(i);
                        if (weightObject != null) {
                            createOrUpdateWeightForAnswer(weightObject, gameAnswerWeightDao, answer);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return answer;
    }

    /**
     * Always inserts a new row with create, not an upsert. Duplicates do not build up because
     * createOrUpdateAnswerForQuestion deletes the answer's weights first. Returns null when the
     * insert fails.
     */
    public TTGameAnswerWeight createOrUpdateWeightForAnswer(JSONObject weightObject, TTGameAnswerWeightDao dao, TTGameAnswer answer) {
        TTGameAnswerWeight weight = mGsonParser.fromJson(weightObject.toString(), TTGameAnswerWeight.class);
        if (weight != null) {
            weight.answer = answer;
            try {
                dao.create(weight);
            } catch (SQLException e) {
                weight = null;
                e.printStackTrace();
            }
        }
        return weight;
    }

    /**
     * Reshapes a response without a "sections" key, or with a JSON null there, into the sections
     * form parseResult expects, and returns true when it did. For example, {"places": [...],
     * "game": {...}} becomes {"sections": [{"id": 999999, "places": [...]}]}. Every top-level key
     * is removed, so non-array values such as "game" are dropped, and a top-level "categories"
     * array moves into the section.
     */
    public boolean addGeneratedSingleSectionIfNoneExist(JSONObject content) {
        boolean result = false;

        if (content.isNull("sections")) {
            // Also sets the static section id that parseInstagramResult later uses to look up the
            // section.
            PandaDbHelper.sectionId = 999999;

            // generate single section and add to result:
            JSONObject section = new JSONObject();
            try {
                section.put("id", PandaDbHelper.sectionId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Iterator<?> keys = content.keys();

            // move all array values into the section, then remove every key from content:

            List<String> keysToRemove = new ArrayList<String>();
            // Only array values are copied into the section, but every key is queued for removal.
            while (keys.hasNext()) {
                String key = (String) keys.next();

                JSONArray contentObject = content.optJSONArray(key);
                if (contentObject != null) {
                    try {
                        section.put(key, contentObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                keysToRemove.add(key);
            }

            // Removal waits until iteration ends, because deleting keys while iterating over
            // keys() would change the map under the iterator.
            for (String key : keysToRemove) {
                content.remove(key);
            }

            JSONArray sections = new JSONArray();
            sections.put(section);
            try {
                content.put("sections", sections);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            result = true;

        }

        return result;
    }

    /**
     * The category is refreshed from the database only when the save reports a create or an
     * update. After an SQLException, the parsed but unsaved object is returned.
     */
    public TTCategory createOrUpdateCategory(JSONObject categoryObject, TTCategoryDao dao){
        TTCategory category = null;
        try {
            category = mGsonParser.fromJson(categoryObject.toString(), TTCategory.class);
            Dao.CreateOrUpdateStatus status = dao.createOrUpdateID(category);
            if (status.isCreated() || status.isUpdated()) {
                dao.refresh(category);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return category;
    }

    /**
     * Returns null for an unknown id, and also for every id when neither parseResult nor
     * updateSection has filled the cache on this instance.
     */
    protected TTCategory getCategory(int id) {
        return categoriesByIds.get(id);
    }
}
