/*
 * Data holder for profile fields; only level2 defaults to empty, and the rest start null.
 */
package com.multiplatform.models;

public class ProfileObject {
    public String image_user_app;
    public String view_name_app;
    public String profile_like_app;
    public String status_app;
    public String user_liked_profile;
    public String music_type_price ;
    public String level2 = "";

}
