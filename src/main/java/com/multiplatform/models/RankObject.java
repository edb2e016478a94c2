/*
 * Ranking entry holder; level2 defaults to empty, and the other fields start null.
 */
package com.multiplatform.models;

public class RankObject {

    public String id;
    public String image;
    public String name;
    public String score;
    public String status;
    public String level;
    public String level2 = "";
}
