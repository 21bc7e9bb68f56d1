/*
 * Holds a user's ID, name and role, each bound by Gson from the JSON key of the same name.
 */
package com.dorviza.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class User {

    @Expose
    @SerializedName("UserID")
    public String UserID;

    @Expose
    @SerializedName("UserName")
    public String UserName;

    @Expose
    @SerializedName("RoleID")
    public String RoleID;
}
