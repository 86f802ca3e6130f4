/*
 * Full description of one video: ids, titles, cast, episode and pay counts, posters in several
 * sizes, and three flags. It is Parcelable, so single instances and the typed lists inside
 * HomeDataList and HomeItemResponse can cross Android component boundaries. Parceling uses all 30
 * fields (5 ints, 22 strings, 3 booleans), and the constructor and writeToParcel must keep one
 * shared order.
 */
package com.sollano.retrofitutils.response;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描述:Data数据
 */
public class VideoInfoResponse implements Parcelable {
    public int id;
    public String vimeo_id;
    public String name;//name String 视频标题	√
    public String en_name;
    public String release_date;
    public String director;
    public String cast1;
    public String cast2;
    public String cast3;
    public String cast4;
    public String vimeo_token;
    public int eps;//eps Int 视频集数	√
    public int category;
    public int pay_eps;
    public String description;
    public boolean pay;
    public boolean livestream;
    public String portrait_poster;
    public String landscape_poster;
    public int genre_id;
    public String portrait_poster_b;
    public String portrait_poster_m;
    public String landscape_poster_s;
    public String landscape_poster_m;
    public String landscape_poster_b;
    public String attributes;
    public String update_progress;
    public String score;
    public String subtitle;
    public boolean isLimitedArea;//是否限制访问区域


    /**
     * Each read must match the write at the same position. Adding or reordering a field on one
     * side only shifts every later value; for example, an extra string written before eps would
     * make eps and everything after it decode wrongly.
     */
    protected VideoInfoResponse(Parcel in) {
        id = in.readInt();
        vimeo_id = in.readString();
        name = in.readString();
        en_name = in.readString();
        release_date = in.readString();
        director = in.readString();
        cast1 = in.readString();
        cast2 = in.readString();
        cast3 = in.readString();
        cast4 = in.readString();
        vimeo_token = in.readString();
        eps = in.readInt();
        category = in.readInt();
        pay_eps = in.readInt();
        description = in.readString();
        // pay, livestream and isLimitedArea are each stored as a single byte, and a non-zero byte
        // reads back as true.
        pay = in.readByte() != 0;
        livestream = in.readByte() != 0;
        portrait_poster = in.readString();
        landscape_poster = in.readString();
        genre_id = in.readInt();
        portrait_poster_b = in.readString();
        portrait_poster_m = in.readString();
        landscape_poster_s = in.readString();
        landscape_poster_m = in.readString();
        landscape_poster_b = in.readString();
        attributes = in.readString();
        update_progress = in.readString();
        score = in.readString();
        subtitle = in.readString();
        isLimitedArea = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes mirror the parcel constructor field for field: ints with writeInt, strings with
        // writeString, and booleans as one byte (1 or 0).
        dest.writeInt(id);
        dest.writeString(vimeo_id);
        dest.writeString(name);
        dest.writeString(en_name);
        dest.writeString(release_date);
        dest.writeString(director);
        dest.writeString(cast1);
        dest.writeString(cast2);
        dest.writeString(cast3);
        dest.writeString(cast4);
        dest.writeString(vimeo_token);
        dest.writeInt(eps);
        dest.writeInt(category);
        dest.writeInt(pay_eps);
        dest.writeString(description);
        dest.writeByte((byte) (pay ? 1 : 0));
        dest.writeByte((byte) (livestream ? 1 : 0));
        dest.writeString(portrait_poster);
        dest.writeString(landscape_poster);
        dest.writeInt(genre_id);
        dest.writeString(portrait_poster_b);
        dest.writeString(portrait_poster_m);
        dest.writeString(landscape_poster_s);
        dest.writeString(landscape_poster_m);
        dest.writeString(landscape_poster_b);
        dest.writeString(attributes);
        dest.writeString(update_progress);
        dest.writeString(score);
        dest.writeString(subtitle);
        dest.writeByte((byte) (isLimitedArea ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Leaves every field at its Java default, so ints are 0, booleans false and strings null.
     */
    public VideoInfoResponse() {
    }

    /**
     * HomeDataList and HomeItemResponse pass this CREATOR to createTypedArrayList to rebuild their
     * video lists.
     */
    public static final Creator<VideoInfoResponse> CREATOR = new Creator<VideoInfoResponse>() {
        @Override
        public VideoInfoResponse createFromParcel(Parcel in) {
            return new VideoInfoResponse(in);
        }

        @Override
        public VideoInfoResponse[] newArray(int size) {
            return new VideoInfoResponse[size];
        }
    };
}
