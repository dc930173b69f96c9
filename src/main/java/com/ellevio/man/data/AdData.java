/*
 * Holds one ad's settings as plain fields with getters and setters, keeping the flags as strings
 * rather than booleans. passCheck gates a request on the three ids. The Parcelable pair writes and
 * reads all fourteen fields in one fixed order, so every field keeps its value through an Intent.
 */
package com.ellevio.man.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ellevio.man.AdConfig;

/**
 * What the app tells the SDK about one ad: its ids, mode and layout. Flags are the strings "1" and
 * "0". Parcelable, so that AdActivity can take it from its Intent.
 */
public class AdData implements Parcelable {
    /**
     * All ids start empty, so a fresh AdData fails passCheck until publisher, media and section
     * are set.
     */
    private String id = "";
    private String publisher = "";
    private String media = "";
    private String section = "";
    /**
     * By default: real request mode, banner api, shown in layout, not a popup, location off.
     */
    private String requestmode = AdConfig.REAL_MODE;
    private String apiMode = AdConfig.API_BANNER;
    private String apiModule = "0";
    private String isInLayout = "1";
    private String isPopup = "0";
    private String isLocation = "0";
    /**
     * Colour strings that toString leaves out.
     */
    private String popupBackgroundColor = "#80000000";
    private String defaultBackgroundColor = "#000000";
    /**
     * Stays 0 until the app sets the ad area. toString prints it as width x height, for example
     * 320x50.
     */
    private int adAreaWidth = 0;
    private int adAreaHeight = 0;

    public AdData() {
    }

    /**
     * False when publisher, media or section is missing; request() then reports
     * device_setting_error.
     */
    public boolean passCheck() {
        // id is not checked. For example, publisher "100", media "" and section "300" fails on
        // media alone.
        return !isEmpty(publisher) && !isEmpty(media) && !isEmpty(section);
    }

    private static boolean isEmpty(String value) {
        // null and "" count as missing, but whitespace does not.
        return value == null || "".equals(value);
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getPublisher() { return publisher; }
    public void setPublisher(String publisher) { this.publisher = publisher; }
    public String getMedia() { return media; }
    public void setMedia(String media) { this.media = media; }
    public String getSection() { return section; }
    public void setSection(String section) { this.section = section; }
    public String getRequestmode() { return requestmode; }
    public void setRequestmode(String requestmode) { this.requestmode = requestmode; }
    public String getApiMode() { return apiMode; }
    public void setApiMode(String apiMode) { this.apiMode = apiMode; }
    public String getApiModule() { return apiModule; }
    public void setApiModule(String apiModule) { this.apiModule = apiModule; }
    public String getIsInLayout() { return isInLayout; }
    public void setIsInLayout(String isInLayout) { this.isInLayout = isInLayout; }
    /**
     * Unlike the other getters, these are named after the flag itself, and they still return the
     * stored string, not a boolean.
     */
    public String isPopup() { return isPopup; }
    public void setIsPopup(String isPopup) { this.isPopup = isPopup; }
    public String isLocation() { return isLocation; }
    public void setIsLocation(String isLocation) { this.isLocation = isLocation; }
    public String getPopupBackgroundColor() { return popupBackgroundColor; }
    public void setPopupBackgroundColor(String popupBackgroundColor) { this.popupBackgroundColor = popupBackgroundColor; }
    public String getDefaultBackgroundColor() { return defaultBackgroundColor; }
    public void setDefaultBackgroundColor(String defaultBackgroundColor) { this.defaultBackgroundColor = defaultBackgroundColor; }
    public int getAdAreaWidth() { return adAreaWidth; }
    public void setAdAreaWidth(int adAreaWidth) { this.adAreaWidth = adAreaWidth; }
    public int getAdAreaHeight() { return adAreaHeight; }
    public void setAdAreaHeight(int adAreaHeight) { this.adAreaHeight = adAreaHeight; }

    public String toString() {
        return "AdData = { id : " + id + ", publisher : " + publisher + ", media : " + media
                + ", section : " + section + ", requestmode : " + requestmode + ", apiMode : " + apiMode
                + ", apiModule : " + apiModule + ", isInLayout : " + isInLayout + ", isPopup : " + isPopup
                + ", isLocation : " + isLocation + ", adArea : " + adAreaWidth + "x" + adAreaHeight + " }";
    }

    /**
     * Reads twelve strings and then two ints, in the exact order writeToParcel writes them. A new
     * field must go at the same position in both, or every later field is read wrongly.
     */
    protected AdData(Parcel in) {
        id = in.readString();
        publisher = in.readString();
        media = in.readString();
        section = in.readString();
        requestmode = in.readString();
        apiMode = in.readString();
        apiModule = in.readString();
        isInLayout = in.readString();
        isPopup = in.readString();
        isLocation = in.readString();
        popupBackgroundColor = in.readString();
        defaultBackgroundColor = in.readString();
        adAreaWidth = in.readInt();
        adAreaHeight = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(publisher);
        dest.writeString(media);
        dest.writeString(section);
        dest.writeString(requestmode);
        dest.writeString(apiMode);
        dest.writeString(apiModule);
        dest.writeString(isInLayout);
        dest.writeString(isPopup);
        dest.writeString(isLocation);
        dest.writeString(popupBackgroundColor);
        dest.writeString(defaultBackgroundColor);
        dest.writeInt(adAreaWidth);
        dest.writeInt(adAreaHeight);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * createFromParcel goes through the protected constructor above; newArray only sizes an empty
     * array.
     */
    public static final Creator<AdData> CREATOR = new Creator<AdData>() {
        @Override
        public AdData createFromParcel(Parcel in) {
            return new AdData(in);
        }

        @Override
        public AdData[] newArray(int size) {
            return new AdData[size];
        }
    };
}
