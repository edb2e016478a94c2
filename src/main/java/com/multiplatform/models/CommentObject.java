/*
 * Data holder for one comment; only level has a default, and the rest start null.
 */
package com.multiplatform.models;

public class CommentObject {
    public String id;
    public String comment_author_name;
    public String comment_date;
    public String comment_author_image;
    public String comment_author_id;
    public String comment_content;

    public String level = "";
}
