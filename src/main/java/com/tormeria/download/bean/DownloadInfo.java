/*
 * Mutable record of one episode download that can be sorted by priority and passed between Android
 * components as a Parcel. A Parcel carries no field names, so writeToParcel and the Parcel
 * constructor must handle the same fields in the same order. Adding a field means changing both in
 * step. CREATOR is the entry point the platform uses to rebuild instances from a Parcel.
 */
package com.tormeria.download.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.tormeria.download.DLStatus;

public class DownloadInfo implements Parcelable, Comparable<DownloadInfo> {

    public int id;

    public int priority;

    //当前下载节数
    public int episode;

    //下载清晰度的index
    public int qualityIndex;

    public long totalLength;

    public long breakPointLength;

    public long speed;

    public DLStatus status;

    public String fileName;

    public String albumTitle;

    public String url;

    public boolean isSelected;

    public String md5;

    public String episodeImage;

    public String albumImage;

    public String token;

    public String vimeoId;

    public Throwable error;


    /**
     * Orders by ascending priority, so priority 1 sorts before 3. Integer.compare avoids the
     * overflow that a subtraction could hit. Two different downloads with equal priority compare
     * as 0.
     */
    @Override
    public int compareTo(@NonNull DownloadInfo o) {
        return Integer.compare(priority, o.priority);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.priority);
        dest.writeLong(this.totalLength);
        dest.writeLong(this.breakPointLength);
        dest.writeLong(this.speed);
        dest.writeString(this.fileName);
        dest.writeString(this.albumTitle);
        dest.writeString(this.url);
        dest.writeString(this.md5);
        dest.writeString(this.episodeImage);
        dest.writeString(this.albumImage);
        dest.writeString(this.token);
        dest.writeString(this.vimeoId);
        dest.writeInt(this.episode);
        dest.writeInt(this.qualityIndex);
        // The enum is stored by ordinal, with -1 for null, so reordering the DLStatus constants
        // changes how parcelled values are read back.
        dest.writeInt(this.status == null ? -1 : this.status.ordinal());
        // The error travels by Java serialization, so any fields held by the Throwable and its
        // causes must themselves be serializable for this write to succeed.
        dest.writeSerializable(this.error);
        dest.writeByte(this.isSelected ? (byte) 1 : (byte) 0);
    }

    public DownloadInfo() {
    }

    protected DownloadInfo(Parcel in) {
        this.id = in.readInt();
        this.priority = in.readInt();
        this.totalLength = in.readLong();
        this.breakPointLength = in.readLong();
        this.speed = in.readLong();
        this.fileName = in.readString();
        this.albumTitle = in.readString();
        this.url = in.readString();
        this.md5 = in.readString();
        this.episodeImage = in.readString();
        this.albumImage = in.readString();
        this.token = in.readString();
        this.vimeoId = in.readString();
        this.episode = in.readInt();
        this.qualityIndex = in.readInt();
        // Reverses the ordinal encoding: -1 restores null, and any other value indexes
        // DLStatus.values().
        int tmpStatus = in.readInt();
        this.status = tmpStatus == -1 ? null : DLStatus.values()[tmpStatus];
        this.error = (Throwable) in.readSerializable();
        this.isSelected = in.readByte() != 0;
    }

    public static final Parcelable.Creator<DownloadInfo> CREATOR = new Parcelable.Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel source) {
            return new DownloadInfo(source);
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };
}
