/*
 * Plain data holder for one comment's text, author details and timestamp.
 */
package com.solvora.model;

public class Comment {
    public String text = "";

    public String authorName = "";
    public long timestamp = 0;
    public String picture = "";
    public String username = "";

}
