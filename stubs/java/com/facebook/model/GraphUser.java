// Stand-in for com.facebook.model.GraphUser of the Facebook Android SDK 3.x. A plain stand-in:
// Facebook can't be had here, so no user is ever fetched.
package com.facebook.model;

public interface GraphUser {

    String getId();

    String getName();

    String getUsername();

    Object getProperty(String propertyName);
}
