/*
 * Stores NewsPostImage link rows, with an upsert keyed on the post and image pair and a delete
 * that also removes the linked Image. delete needs the public dbHelper field set.
 */
package com.pelretec.panda.model;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class NewsPostImageDaoImpl extends BaseDaoImpl<NewsPostImage, Integer> {


    public NewsPostImageDaoImpl(ConnectionSource connectionSource, Class<NewsPostImage> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public PandaDbHelper dbHelper;

    /**
     * Matching needs both references set, otherwise the link is inserted. A matched row's _id is
     * copied in so createOrUpdate updates it, which lets a changed order overwrite the stored one.
     */
    public CreateOrUpdateStatus createOrUpdateNewsPostImage(NewsPostImage data) throws SQLException {

        NewsPostImage existing = null;

        if (data.newsPost != null && data.image != null) {

            existing = this.queryForFirst(this.queryBuilder()
                    .where()
                    .eq(NewsPostImage.COLUMN_NEWSPOSTID, data.newsPost._id)
                    .and().eq(NewsPostImage.COLUMN_IMAGEID, data.image._id).prepare());
        }

        if (existing != null) {
            data._id = existing._id;
        }

        return this.createOrUpdate(data);

    }

    @Override
    public int delete(NewsPostImage data) throws SQLException {

        // data.image must be non-null, because its _id selects the Image rows to delete; those
        // rows are deleted before the link row itself.
        ImageDaoImpl iDao = dbHelper.getImageDao();

        QueryBuilder<Image, Integer> qb = iDao.queryBuilder();
        Where<Image, Integer> where = qb.where();

        where.eq("_id", data.image._id);
        PreparedQuery<Image> query = qb.prepare();

        List<Image> relatedItems = iDao.query(query);

        for (Image i : relatedItems) {
            iDao.delete(i);
        }


        return super.delete(data);

    }

}
