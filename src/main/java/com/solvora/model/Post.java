/*
 * Serializable record of one wall post: its author, text and image, location as strings, comment
 * and flag counts, and the sync, paging and update fields, all public and set directly.
 */
package com.solvora.model;

import java.io.Serializable;

public class Post implements Serializable {

	private static final long serialVersionUID = 1L;

	public long id, timestamp;
	public String postType, postText, postImage;
	public long userId;
	public String userName;
	public String userPicture;
	public String latitude;
	public String longititude;
	public String userNumber;
	public long syncTime;
	public int pageNumber;

	public long updatedTime;
	public int postCommentCount;
	public int flagCount;
	public long recId;
}
