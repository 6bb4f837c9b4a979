package com.solvora.util;

import com.facebook.Session;

public class FBUtils {

	/** Closes the active Facebook session, if any, and clears its token. */
	public static void clearFBSession() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
	}
}
