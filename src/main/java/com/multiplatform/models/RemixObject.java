/*
 * Data holder for one remix post, mostly string fields. level, liked and the two loading flags
 * have defaults, while show starts false as a primitive.
 */
package com.multiplatform.models;

public class RemixObject {
    public String id;
    public String title;
    public String content;
    public String category_name;
    public String thumbnail;
    public String image1;
    public String image2;
    public String user_id;
    public String user_name;
    public String music_orginal_name;
    public String user_music_link;
    public String post_type;
    public String post_status;

    public String music_like_counter;
    public String music_download_counter;
    public String date_upload;
    public boolean show;
    public String comments_count;

    public String level = "";
    public boolean is_loading = false;
    public boolean is_like_loading = false;
    /**
     * liked defaults to the string "0", matching MusicObject.
     */
    public String liked = "0";

}
