package com.multiplatform.models;

/**
 * FAQ entry with title and content; show starts false.
 */
public class FAQObject {

    public String title;
    public String content;
    public boolean show = false;

}
