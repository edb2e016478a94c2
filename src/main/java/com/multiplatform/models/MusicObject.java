/*
 * Data holder for one music track, with every value kept as a string. point, liked and the two
 * loading flags have defaults, and the other fields start null.
 */
package com.multiplatform.models;

public class MusicObject {

    public String id;
    public String title;
    public String category_name;
    public String content;
    public String thumbnail;
    public String image1;
    public String image2;
    public String music_type_price;
    public String singer_name;
    public String active;
    public String music_like_counter;
    public String music_download_counter;
    public String comments_count;
    public String music_text_link;
    public String music_high_link;
    public String music_low_link;
    public String banner;
    public String point = "";
    public boolean is_like_loading = false;
    public boolean is_loading = false;
    /**
     * liked starts as the text "0"; it is a string, not a boolean.
     */
    public String liked = "0";

}
