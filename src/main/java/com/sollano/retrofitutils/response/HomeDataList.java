/*
 * Holds one home-screen row: its id, genre id, title and the videos in it. It is Parcelable so a
 * row can be passed between Android components. The parcel constructor reads fields in the same
 * order writeToParcel writes them, and the nested videos go through VideoInfoResponse.CREATOR.
 */
package com.sollano.retrofitutils.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 描述:首页列表item
 *
 * id	row	Int	排列首页的行数	√ <br>
 * genre_id	genre	Int	视频流派ID	√ <br>
 * name	name	String	视频标题	√ <br>
 * data	datas	List	数据列表	√ <br>
 */
public class HomeDataList implements Parcelable {
    public int id;
    public int genre_id;
    public String name;
    public ArrayList<VideoInfoResponse> data;

    public HomeDataList() {
    }

    protected HomeDataList(Parcel in) {
        id = in.readInt();
        genre_id = in.readInt();
        name = in.readString();
        // createTypedArrayList pairs with writeTypedList in writeToParcel, so a null list that was
        // written comes back as null.
        data = in.createTypedArrayList(VideoInfoResponse.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(genre_id);
        dest.writeString(name);
        dest.writeTypedList(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HomeDataList> CREATOR = new Creator<HomeDataList>() {
        @Override
        public HomeDataList createFromParcel(Parcel in) {
            return new HomeDataList(in);
        }

        @Override
        public HomeDataList[] newArray(int size) {
            return new HomeDataList[size];
        }
    };
}
