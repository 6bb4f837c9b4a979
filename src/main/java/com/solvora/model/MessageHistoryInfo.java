/*
 * Serializable summary of one conversation thread: thread ids, recipient numbers, names and
 * pictures, the last message and its time.
 */
package com.solvora.model;

import java.io.Serializable;

public class MessageHistoryInfo implements Serializable {

	private static final long serialVersionUID = 7883927206504094758L;

	/**
	 * Field initializers run before this body, so a new instance ends with threadID "-1", not the
	 * empty string.
	 */
	public MessageHistoryInfo() {
		this.threadID = "-1";

	}

	public String threadID = "";
	public String xmppThreadID = "";
	public String recNumbers = "";
	public String recNames = "";
	public String lastMessage = "";
	public String recPics = "";
	public long lastMessageTime;

	@Override
	public String toString() {
		// Produces, for example, threadID:7||number:555||lastmessage:hi.
		return "threadID:" + this.threadID + "||" + "number:" + this.recNumbers
				+ "||" + "lastmessage:" + this.lastMessage;
	}

}
