/*
 * Holds eight string fields, all starting null, with no behavior.
 */
package com.multiplatform.models;

public class MultiPlatformObject {
    public String logo;
    public String tel;
    public String email;
    public String url;
    public String txt1;
    public String txt2;
    public String content;
    public String image;
}
