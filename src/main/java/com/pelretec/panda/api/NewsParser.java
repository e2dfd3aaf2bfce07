/*
 * Turns a JSON response of news posts into stored NewsPost rows for one section and keeps the
 * stored set in step with the response. parseResult looks up the section by the id given at
 * construction. It hands each object of the "news" array to createOrUpdateNewsPost, collects the
 * _id of each post it gets back, and then deletes the section's other posts.
 * createOrUpdateNewsPost maps an object with Gson and saves it through the post DAO. Only when
 * that row was created or updated does it refresh the post and sync its images the same way
 * through createOrUpdateNewsImage. The database helper and the Gson instance built in the
 * constructor are shared by all three methods.
 */
package com.pelretec.panda.api;

import android.util.Log;

import com.pelretec.panda.model.Image;
import com.pelretec.panda.model.NewsPost;
import com.pelretec.panda.model.NewsPostDaoImpl;
import com.pelretec.panda.model.NewsPostImage;
import com.pelretec.panda.model.NewsPostImageDaoImpl;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.TTSection;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsParser {

    /**
     * Supplies every DAO used here, and is also handed to PandaObjectParser when images are
     * parsed.
     */
    private PandaDbHelper mDbHelper;
    private Gson mGsonParser;
    /**
     * Id of the section whose news this parser owns; parseResult matches it against the "id"
     * column.
     */
    private int mSectionId;
    private static final String Tag = "NewsParser";

    public NewsParser(PandaDbHelper dbHelper, int sectionId) {

        mDbHelper = dbHelper;
        mSectionId = sectionId;

        GsonBuilder builder = new GsonBuilder();
        // Only fields annotated with @SerializedName are deserialized.
        builder.addDeserializationExclusionStrategy(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                // A field without the annotation is skipped, so fromJson leaves it unset; intro
                // and section are therefore filled in by hand in createOrUpdateNewsPost.
                if (f.getAnnotation(SerializedName.class) == null) {
                    return true;
                }
                return false;
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                // No class is excluded as a whole; filtering happens per field only.
                return false;
            }
        });
        mGsonParser = builder.create();

    }

    public void parseResult(JSONObject result) {

        // optJSONArray gives null when "news" is missing or not an array, and then nothing is
        // parsed or deleted.
        JSONArray newsArray = result.optJSONArray("news");
        if (newsArray != null) {

            List<Integer> itemsToKeep = new ArrayList<Integer>();
            NewsPostDaoImpl newsPostDao = mDbHelper.getNewsPostDao();

            TTSection section = null;
            try {
                // Only the first match is used. On SQLException the section stays null, so parsed
                // posts keep whatever section Gson gave them.
                List<TTSection> sections = mDbHelper.getSectionDao().queryForEq("id", new Integer(mSectionId));

                if (sections.size() > 0) {
                    section = sections.get(0);
                }

            } catch (SQLException e) {

                e.printStackTrace();
            }

            // Loop through the news array.
            for (int i = 0; i < newsArray.length(); i++) {

                JSONObject newsObject = newsArray.optJSONObject(i);
                if (newsObject != null) {

                    // createOrUpdateNewsPost catches SQLException itself, so one post that fails
                    // to save does not stop the loop.
                    NewsPost createdOrUpdateNews = createOrUpdateNewsPost(newsObject, newsPostDao, section);
                    if (createdOrUpdateNews != null) {
                        Log.i(Tag, String.format("-- Added news with id %s", createdOrUpdateNews.id));
                    }

                    // These ids feed the notIn filter below. For example, if the response yields
                    // posts with _id 3 and 7, a stored post of this section with _id 5 is deleted.
                    itemsToKeep.add(createdOrUpdateNews._id);
                }
            }

            // Every post of this section whose _id was not seen in this response is deleted, so an
            // empty "news" array clears the section's news while a missing one leaves it untouched.
            // Without a stored section nothing is deleted.
            try {

                QueryBuilder<NewsPost, Integer> qb = newsPostDao.queryBuilder();
                qb.where().eq(NewsPost.COLUMN_SECTION, section).and().notIn("_id", itemsToKeep);

                List<NewsPost> newsPostsToDelete = qb.query();
                for (NewsPost newsToDelet : newsPostsToDelete) {
                    newsPostDao.delete(newsToDelet);
                }
            } catch (SQLException e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * The parsed post is returned whether or not saving or image syncing threw SQLException, which
     * is only printed.
     */
    public NewsPost createOrUpdateNewsPost(JSONObject newsObject, NewsPostDaoImpl newsPostDao, TTSection section) {

        NewsPost parsedNews = null;

        try {

            // Going through the JSON string lets Gson apply the annotation-based exclusion
            // strategy from the constructor.
            parsedNews = mGsonParser.fromJson(newsObject.toString(), NewsPost.class);
            if(section != null) {
                // The section is attached only when it was found; otherwise the field keeps what
                // Gson left in it.
                parsedNews.section = section;
            }

            JSONObject customContent = newsObject.optJSONObject("custom_content");
            if(customContent != null){

                // optString never returns null, so intro is replaced whenever custom_content is an
                // object, even one without an intro key.
                String intro = customContent.optString("intro");
                parsedNews.intro = intro;
            }

            // If needed (we need to), update!
            Dao.CreateOrUpdateStatus updateStatus = newsPostDao.createOrUpdateUUID(parsedNews);
            // Images are resynced only when the status reports a create or an update; a post that
            // is neither keeps its stored images untouched.
            if (updateStatus.isCreated() || updateStatus.isUpdated()) {

                // Go ahead and parse images, etc.

                // Refresh id!
                newsPostDao.refresh(parsedNews);

                // Handle images.

                JSONArray imagesArray = newsObject.optJSONArray("images");
                // Reloading the row fills parsedNews._id, which the image rows reference and the
                // image cleanup query filters on.
                NewsPostImageDaoImpl newsPostImageDaoImpl = mDbHelper.getNewsPostImageDao();
                // Holds the _ids of the images stored for this post in this pass; every other
                // image row of the post is deleted below.
                List<Integer> itemsToKeep = new ArrayList<Integer>();
                // A post without an "images" array keeps no image.
                for (int i = 0; imagesArray != null && i < imagesArray.length(); i++) {

                    JSONObject newsImageObject = imagesArray.optJSONObject(i);
                    if (newsImageObject != null) {
                        // The array index becomes the image's order, so the first image gets order
                        // 0.
                        NewsPostImage newsImage = createOrUpdateNewsImage(newsImageObject, newsPostImageDaoImpl, parsedNews, i);
                        if(newsImage != null){
                            Log.i(Tag, String.format("-- Added news image with order %d", newsImage.order));
                            // An image that fails to save is not added here, so its existing row
                            // for this post, if any, is removed by the cleanup below.
                            itemsToKeep.add(newsImage._id);
                        }
                    }
                }

                QueryBuilder<NewsPostImage, Integer> qb = newsPostImageDaoImpl.queryBuilder();
                // Matches image rows by the post's _id, which the refresh above filled in.
                qb.where().eq("newsPost", parsedNews._id).and().notIn("_id", itemsToKeep);

                List<NewsPostImage> newsPostImagesToDelete = qb.query();
                for(NewsPostImage newsPostImageToDelete : newsPostImagesToDelete){
                    newsPostImageDaoImpl.delete(newsPostImageToDelete);
                }
            }

        } catch (SQLException e) {

            e.printStackTrace();
        }

        return parsedNews;
    }


    /**
     * Builds the link row between a post and one image. The Image itself is created or updated by
     * PandaObjectParser, keyed with the post's _id, and the joining NewsPostImage gets the given
     * order. Returns null when no Image comes back or when the link row fails to save.
     */
    public NewsPostImage createOrUpdateNewsImage(JSONObject imageObject, NewsPostImageDaoImpl imageDaoImpl, NewsPost parsedNews, int order) {

        NewsPostImage newsPostImage = null;
        Image image;

        // To parse the image in the image object, reuse PandaObjectParser code - so create an instance here...
        PandaObjectParser pandaParser = new PandaObjectParser(mDbHelper);
        image = pandaParser.createOrUpdateImage(imageObject, mDbHelper.getImageDao(), parsedNews._id);

        if(image != null){

            newsPostImage = new NewsPostImage();
            newsPostImage.image = image;
            newsPostImage.newsPost = parsedNews;
            newsPostImage.order = order;
            try {
                imageDaoImpl.createOrUpdateNewsPostImage(newsPostImage);
            } catch (SQLException e) {
                // Null tells createOrUpdateNewsPost to leave this image out of its keep list.
                newsPostImage = null;
                e.printStackTrace();
            }
        }

        return newsPostImage;
    }
}
