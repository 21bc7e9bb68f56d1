/*
 * One case record as Gson reads it from JSON, each field filled from the key named in its
 * @SerializedName. ApplyAc decodes it from its "caseData" extra to show a saved application
 * read-only.
 */
package com.dorviza.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CaseListAllItem {

    /**
     * Gson sets only the keys present in the JSON, so a missing SN or Count stays 0 and a missing
     * string field stays null.
     */
    @Expose
    @SerializedName("SN")
    public int SN;

    @Expose
    @SerializedName("HPCode")
    public String HPCode;

    @Expose
    @SerializedName("HPName")
    public String HPName;

    @Expose
    @SerializedName("HPAddress")
    public String HPAddress;

    @Expose
    @SerializedName("DeliveryFloor")
    public String DeliveryFloor;

    @Expose
    @SerializedName("Count")
    public int Count;

    @Expose
    @SerializedName("ArriveName")
    public String ArriveName;

    @Expose
    @SerializedName("ArrivePhone")
    public String ArrivePhone;

    /**
     * ApplyAc parses this as yyyy-MM-dd'T'HH:mm:ss. An hour of 13 or later, as in T13:00:00, gets
     * the afternoon label, and hours up to 12 get the morning one.
     */
    @Expose
    @SerializedName("ArriveDateTime")
    public String ArriveDateTime;

    @Expose
    @SerializedName("Remark")
    public String Remark;

    @Expose
    @SerializedName("VapApplyNo")
    public String VapApplyNo;

    @Expose
    @SerializedName("VapCode")
    public String VapCode;

    @Expose
    @SerializedName("CreateBy")
    public String CreateBy;

    @Expose
    @SerializedName("CreateDate")
    public String CreateDate;

    @Expose
    @SerializedName("SelfCreateFlag")
    public String SelfCreateFlag;

    @Expose
    @SerializedName("ApproveFlag")
    public String ApproveFlag;

    @Expose
    @SerializedName("ReturnApplyNo")
    public String ReturnApplyNo;

    @Expose
    @SerializedName("ReturnReason")
    public String ReturnReason;

    /**
     * Holds a ParaCode, which ApplyAc turns into its ParaName through the type list; an unknown
     * code shows as empty text.
     */
    @Expose
    @SerializedName("VapApplyType")
    public String VapApplyType;

    // not part of the serialized data
    public String ApplyType;

}
