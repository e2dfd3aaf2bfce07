/*
 * Maps a row of the screens table whose fields Gson also fills from JSON. Most fields use the same
 * key for JSON and column; screenType and iconSelected read the screen_type and icon_selected
 * keys. order and module carry only column mappings, and module is stored as a foreign key to
 * TTModule.
 */
package com.pelretec.panda.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(daoClass = ScreenDaoImpl.class, tableName = "screens")
public class Screen extends TTUniqueIdObject { 
	public static final String COLUMN_TEXT = "text";
	public static final String COLUMN_SCREEN_TYPE = "screen_type";
	public static final String COLUMN_URL = "url";
	public static final String COLUMN_PDF = "pdf";
	public static final String COLUMN_IMAGE = "image";
	public static final String COLUMN_ICON = "icon";
	public static final String COLUMN_ICON_SELECTED = "icon_selected";
	public static final String COLUMN_ORDER = "order";
	public static final String COLUMN_MODULE = "module";
	
	@SerializedName(Screen.COLUMN_TEXT)
	@DatabaseField(columnName = Screen.COLUMN_TEXT)
	public String text;
	
	@SerializedName(Screen.COLUMN_SCREEN_TYPE)
	@DatabaseField(columnName = Screen.COLUMN_SCREEN_TYPE)
	public String screenType;
	
	@SerializedName(Screen.COLUMN_URL)
	@DatabaseField(columnName = Screen.COLUMN_URL)
	public String url;
	
	@SerializedName(Screen.COLUMN_PDF)
	@DatabaseField(columnName = Screen.COLUMN_PDF)
	public String pdf;
	
	@SerializedName(Screen.COLUMN_IMAGE)
	@DatabaseField(columnName = Screen.COLUMN_IMAGE)
	public String image;
	
	@SerializedName(Screen.COLUMN_ICON)
	@DatabaseField(columnName = Screen.COLUMN_ICON)
	public String icon;
	
	@SerializedName(Screen.COLUMN_ICON_SELECTED)
	@DatabaseField(columnName = Screen.COLUMN_ICON_SELECTED)
	public String iconSelected;
	
	@DatabaseField(columnName = Screen.COLUMN_ORDER)
	public int order;
	
	/**
	 * foreign = true stores only the module's id in this column, so a queried screen holds a
	 * module object with just its id filled unless it is refreshed.
	 */
	@DatabaseField(columnName = COLUMN_MODULE, foreign = true)
	public TTModule module;
}
