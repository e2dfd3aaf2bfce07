package com.pelretec.panda.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One comment on an Instagram image; matched on instagramUid by its DAO.
 */
@DatabaseTable( daoClass = com.pelretec.panda.model.InstagramCommentDao.class, tableName = "instagramComments" )
public class InstagramComment extends BaseObject {

	public static final String COLUMN_AUTOID = "_id";
	public static final String COLUMN_UID = "instagramUid";
	public static final String COLUMN_IMAGE = "image";

	@DatabaseField(columnName = COLUMN_AUTOID, generatedId = true)
	public int _id;

	/**
	 * JSON "id" lands here, not in _id, which is the local generated key.
	 */
	@SerializedName("id")
	@DatabaseField(columnName = COLUMN_UID)
	public String uid;

	@SerializedName("text")
	@DatabaseField
	public String text;

	@DatabaseField
	public String username;

	@DatabaseField
	public String userImageUrl;

	@DatabaseField(columnName = COLUMN_IMAGE, foreign = true)
	public InstagramImage image;
}
