/*
 * String constants for the server API: the method names a request can call and the parameter keys
 * sent with them. A request is a Bundle whose METHOD entry holds one METHOD_ value and whose other
 * entries use the parameter keys. ContactUtils.postOnServer, for example, puts
 * METHOD_SYNC_CONTACTS under METHOD and the number list under CONTACTS. Method and key values are
 * sent as they stand, so the text must match what the server expects.
 */
package com.solvora.util;

public class APIKeys {

	/**
	 * The Bundle key whose value picks the server method; every other constant is either a value
	 * for it (the METHOD_ ones) or a parameter key.
	 */
	public static final String METHOD = "api";
	public static final String METHOD_LOGIN = "login";
	public static final String METHOD_SENDSMS = "sendsms";
	public static final String METHOD_VERIFYPIN = "verifysms";
	
	public static final String METHOD_FILEUPLOAD = "sendfile";


	public static final String METHOD_GETPROFILE = "getprofile";
	public static final String METHOD_SAVEPROFILE = "saveprofile";
	public static final String METHOD_DELETE_ACCOUNT = "deleteaccount";
    public static final String METHOD_GET_FORCEUPDATE_INFO="forceupdate";
    public static final String METHOD_REGISTER_PUSH = "registerpush";
	public static final String METHOD_UNREGISTER_PUSH = "unregisterpush";
	/**
	 * Also the field ContactUtils reads from each object in a sync response's userinfo array
	 * before parsing it as a profile.
	 */
	public static final String USERNAME = "username";
	public static final String SessionID = "sessionid";
	
	public static final String OSTYPE = "ostype";
	public static final String TOKEN = "token";
	// used contact sync methods.
	public static final String METHOD_SYNC_CONTACTS = "synccontacts";
	/**
	 * In a contact sync, this key carries one comma-separated string of numbers built by
	 * ContactUtils.getAllNumbersFromLocalDB.
	 */
	public static final String CONTACTS = "contacts";
	public static final String USERS = "users";

	public static final String METHOD_INVITE = "inviteviasms";
	public static final String PHONENUMBERS = "phonenumbers";

	/**
	 * The value is sent verbatim, so its spelling must stay as the server has it.
	 */
	public static final String METHOD_GET_MESSAGES = "getcampaings";
	public static final String PAGE_NUMBER = "page_number";




    public static final String METHOD_GET_USERINFO = "userinfo";


	
	//used in friends
	public static final String FRIEND_USERNAME = "friend_username";
	public static final String METHOD_BLOCK_USER = "blockuser";
	public static final String ADMIN_ID = "admin_id";

	public static final String METHOD_GET_NEARBY = "getnearby";
	public static final String LATITUDE = "lat";
	public static final String LONGITUDE = "long";
	public static final String METHOD_GET_COMMENTS = "getcomments";
	public static final String POST_ID = "postid";
	public static final String METHOD_POST_COMMENTS = "postcomment";
	public static final String METHOD_GET_TIMELINE = "gettimeline";
	public static final String METHOD_GET_COUNTERS = "getcounters";
	/**
	 * Unlike most keys here, this one is camel case; keys are case-sensitive text, so it must not
	 * be normalised.
	 */
	public static final String LAST_FETCH_TIME = "lastHitTime";
	public static final String COMMENT = "comment";



    public static final String FRIEND_ID = "friendid";
    /**
     * The same text as other status fields; what it names depends on the method it is sent with.
     */
    public static final String FRIEND_STATUS = "status";
	public static final String POSTTYPE = "post_type";
	public static final String METHOD_UPDATE_LOCATION = "updatelocation";

    public static final String PIN = "pin";
	public static final String NEED_PUSH = "needpush";
    /**
     * A message text rather than a key; it is compared or shown as a whole string.
     */
    public static final String NoPostFound="No post found";

	public static final String METHOD_CALL_SEND_PUSH="sendpush";
	public static final String USER_TO_SEND_PUSH="usertosend";
	public static final String USER_TO_SEND_PUSH_MSG="message";
	public static final String METHOD_CALL_PUSH="pushmessage";
	public static final String PUSH_TYPE="pushtype";
}
