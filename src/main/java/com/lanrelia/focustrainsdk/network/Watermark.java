/*
 * Holds one watermark as parsed from the API and makes it Parcelable so it can travel between
 * Android components. The Parcel constructor reads fields in exactly the order writeToParcel
 * writes them. Adding or reordering a field in one without the other shifts every later value.
 */
package com.lanrelia.focustrainsdk.network;

import android.os.Parcel;
import android.os.Parcelable;

public class Watermark implements Parcelable {

    public String id;
    public String title;
    public String image;
    public String thumbnail;
    public double latitude;
    public double longitude;
    public double distance;
    public String address;
    public String message;
    public String hashtag1;
    public String hashtag2;
    public String hashtag3;
    public String line1;
    public String line2;
    public String details;
    /**
     * Defaults to true only for Watermarks built directly; ApiClient.parseWatermark overwrites it,
     * using false when the JSON lacks is_free.
     */
    public boolean is_free = true;
    public String product_id;

    public static final Creator<Watermark> CREATOR = new Creator<Watermark>() {
        @Override
        public Watermark createFromParcel(Parcel in) {
            return new Watermark(in);
        }

        @Override
        public Watermark[] newArray(int size) {
            return new Watermark[size];
        }
    };

    /**
     * Compares the last three characters of the image URL with gif, case-sensitively. A URL ending
     * in .gif gives true, while .GIF or a query string after the extension gives false.
     */
    public boolean isGif() {
        int end = image.length();
        int start = end - 3;
        return image.substring(start, end).equals("gif");
    }

    protected Watermark(Parcel in) {
        id = in.readString();
        title = in.readString();
        image = in.readString();
        thumbnail = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        distance = in.readDouble();
        address = in.readString();
        message = in.readString();
        hashtag1 = in.readString();
        hashtag2 = in.readString();
        hashtag3 = in.readString();
        line1 = in.readString();
        line2 = in.readString();
        details = in.readString();
        // The boolean is stored as one byte, 1 for true and 0 for false, matching writeToParcel.
        is_free = in.readByte() != 0;
        product_id = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(image);
        dest.writeString(thumbnail);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(distance);
        dest.writeString(address);
        dest.writeString(message);
        dest.writeString(hashtag1);
        dest.writeString(hashtag2);
        dest.writeString(hashtag3);
        dest.writeString(line1);
        dest.writeString(line2);
        dest.writeString(details);
        dest.writeByte((byte) (is_free ? 1 : 0));
        dest.writeString(product_id);
    }

    public Watermark() {}
}
