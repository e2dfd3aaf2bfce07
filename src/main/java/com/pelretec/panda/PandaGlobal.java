/*
 * Keys shared between screens for Intent extras and fragment arguments; the private constructor
 * keeps the class from being instantiated.
 */
package com.pelretec.panda;

public final class PandaGlobal {

    public static final String MULTIPLE_SECTION_APP 				= "multipleSectionBundle";
    /**
     * Read by PandaFragmentActivity.getAutoIdArgument as an int extra.
     */
    public static final String ARGUMENT_CONTENT_AUTOID 				= "content_autoid";
    public static final String ARGUMENT_CONTENT_UNIQUE_ID 			= "unique_id";
    public static final String ARGUMENT_CONTENT_TITLE 				= "title";
    public static final String ARGUMENT_CONTENT_PLACE_ID 			= "placeId";
    public static final String ARGUMENT_CONTENT_EVENT_ID 			= "eventId";
    public static final String ARGUMENT_CONTENT_GROUP_ID 		    = "groupId";
    public static final String ARGUMENT_CONTENT_GROUPS_IDS 		    = "groupIDs";

    private PandaGlobal() {}

}
