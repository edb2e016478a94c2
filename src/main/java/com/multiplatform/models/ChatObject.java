/*
 * Data holder for one chat entry; every field starts non-null, text as empty strings and unread at
 * 0.
 */
package com.multiplatform.models;

public class ChatObject {


    public String name = "";
    public String id = "";
    public String date = "";
    public String user_id = "";
    public String image = "";
    public String conversation_image = "";
    public String conversation_name = "";
    public String self = "";
    public String msg = "";
    public int unread = 0;
}
