/*
 * Field names and fixed values read from server JSON responses: the result flag, error fields,
 * post fields and the userinfo array that a contact sync returns.
 */
package com.solvora.util;

public class APIValues {

	/**
	 * ContactUtils reads this with optInt and counts only the value 1 as success; a missing field
	 * reads as 0.
	 */
	public static final String SUCCESS = "success";
	public static final String ERROR_CODE = "errorCode";
	public static final String Error_Description = "errorDescription";
    public static final String POST_LATI="latitude";
    public static final String POST_LONGI="longitude";

    public static final String POST_TEXT = "post_text";
    /**
     * Same text as APIKeys.USERNAME, so both names refer to one response field.
     */
    public static final String POST_USER_NUMBER = "username";
    public static final String POST_IMAGE="post_img";
    public static final String POST_REC_ID = "receiver_id";
    public static final String POST_TIMESTAMP="timestamp";
    public static final String POST_UPDATE_TIME="update_time";
    public static final String POST_TYPE="post_type";
    public static final String POST_ID="id";
    public static final String POST_FLAG_COUNT="flag";
    public static final String POST_USER_ID="user_id";
    public static final String POST_USER_NAME="name";
	public static final String POST_USER_PIC="picture";
	public static final String POST_COMMENT_COUNT="comment_count";
    /**
     * The array of user objects in a sync response; if it is absent or empty, no contacts are
     * marked as app users.
     */
    public static final String USERINFO="userinfo";
	public static final String POST_OBJECT="post_object";

    /**
     * The two post_type values; comparisons against them are case-sensitive.
     */
    public static final String POSTTYPE_PRIVATE="private";
	public static final String POSTTYPE_PUBLIC="public";
}
