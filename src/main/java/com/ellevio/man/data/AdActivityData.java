/*
 * Carries AdActivity's popup size, background colour and background click url across an Intent as
 * a Parcelable. The parcel constructor reads the fields in the same order writeToParcel writes
 * them.
 */
package com.ellevio.man.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How AdActivity shows its ad: the popup size in pixels (0 keeps the screen's), the background
 * colour and the url that a tap on the background opens.
 */
public class AdActivityData implements Parcelable {
    private int w = 0;
    private int h = 0;
    /**
     * Strings default to empty rather than null, so toString and callers see "" until they are
     * set.
     */
    private String backgroundColor = "";
    private String clickUrl = "";

    public AdActivityData() {
    }

    public int getW() { return w; }
    public void setW(int w) { this.w = w; }
    public int getH() { return h; }
    public void setH(int h) { this.h = h; }
    public String getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(String backgroundColor) { this.backgroundColor = backgroundColor; }
    public String getClickUrl() { return clickUrl; }
    public void setClickUrl(String clickUrl) { this.clickUrl = clickUrl; }

    public String toString() {
        return "AdActivityData = { w : " + w + ", h : " + h + ", backgroundColor : " + backgroundColor
                + ", clickUrl : " + clickUrl + " }";
    }

    /**
     * Reads int, int, string, string, matching writeToParcel. Any new field must go at the same
     * place in both, or every later field shifts.
     */
    protected AdActivityData(Parcel in) {
        w = in.readInt();
        h = in.readInt();
        backgroundColor = in.readString();
        clickUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(w);
        dest.writeInt(h);
        dest.writeString(backgroundColor);
        dest.writeString(clickUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AdActivityData> CREATOR = new Creator<AdActivityData>() {
        @Override
        public AdActivityData createFromParcel(Parcel in) {
            return new AdActivityData(in);
        }

        @Override
        public AdActivityData[] newArray(int size) {
            return new AdActivityData[size];
        }
    };
}
