/*
 * Feed settings holding one Gson-mapped CSS string, passed between Android components as a
 * Parcelable. writeToParcel and the private Parcel constructor must write and read fields in the
 * same order, and CREATOR rebuilds instances through that constructor.
 */
package fi.selbenix.maggio.library.news;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FeedConfiguration implements Parcelable {

    @SerializedName("css_for_full_html_content")
    public String cssForFullHtmlContent;

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content mask is zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.cssForFullHtmlContent);
    }

    private FeedConfiguration(Parcel in) {
        this.cssForFullHtmlContent = in.readString();
    }

    public static final Creator<FeedConfiguration> CREATOR = new Creator<FeedConfiguration>() {
        @Override
        public FeedConfiguration createFromParcel(Parcel source) {
            return new FeedConfiguration(source);
        }

        @Override
        public FeedConfiguration[] newArray(int size) {
            return new FeedConfiguration[size];
        }
    };
}
