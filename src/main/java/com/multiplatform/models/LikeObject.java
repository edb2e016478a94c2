/*
 * Data holder for a like entry; only level defaults to empty.
 */
package com.multiplatform.models;

public class LikeObject {
    public String id;
    public String name;
    public String level = "";
    public String image;
    public String status;
}
