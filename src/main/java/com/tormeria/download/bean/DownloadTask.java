/*
 * Mutable record of one episode download task, written to a Parcel field by field so it can cross
 * Android component boundaries. It carries the same core fields as DownloadInfo plus duration,
 * progress and an episode title, but no error or file name. Values are read back purely by
 * position, so writeToParcel and the Parcel constructor must keep an identical field order.
 */
package com.tormeria.download.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.tormeria.download.DLStatus;

public class DownloadTask implements Parcelable {

    public int id;
    public int priority;
    public long totalLength;
    public long breakPointLength;

    //不同作用
    public long speed;
    public long duration;
    public long currentProgress;

    public String episodeTitle;
    public String albumTitle;

    public String url;

    public String md5;

    public String episodeImage;
    public String albumImage;

    public String token;
    public String vimeoId;

    public int episode;

    public DLStatus status;

    //下载清晰度的index
    public int qualityIndex;

    public boolean isSelected;

    public DownloadTask() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the wire format, and the Parcel constructor reads the same sequence.
     * A new field must be inserted at the same position in both places.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.priority);
        dest.writeLong(this.totalLength);
        dest.writeLong(this.breakPointLength);
        dest.writeLong(this.speed);
        dest.writeLong(this.duration);
        dest.writeLong(this.currentProgress);
        dest.writeString(this.episodeTitle);
        dest.writeString(this.albumTitle);
        dest.writeString(this.url);
        dest.writeString(this.md5);
        dest.writeString(this.episodeImage);
        dest.writeString(this.albumImage);
        dest.writeString(this.token);
        dest.writeString(this.vimeoId);
        dest.writeInt(this.episode);
        dest.writeInt(this.qualityIndex);
        // A null status becomes -1, otherwise the DLStatus ordinal is written. Reordering the
        // DLStatus constants shifts what these numbers mean.
        dest.writeInt(this.status == null ? -1 : this.status.ordinal());
        dest.writeByte(this.isSelected ? (byte) 1 : (byte) 0);
    }

    /**
     * Rebuilds a task from a Parcel written by writeToParcel. Reading in any other order would
     * shift every later value into the wrong field.
     */
    protected DownloadTask(Parcel in) {
        this.id = in.readInt();
        this.priority = in.readInt();
        this.totalLength = in.readLong();
        this.breakPointLength = in.readLong();
        this.speed = in.readLong();
        this.duration = in.readLong();
        this.currentProgress = in.readLong();
        this.episodeTitle = in.readString();
        this.albumTitle = in.readString();
        this.url = in.readString();
        this.md5 = in.readString();
        this.episodeImage = in.readString();
        this.albumImage = in.readString();
        this.token = in.readString();
        this.vimeoId = in.readString();
        this.episode = in.readInt();
        this.qualityIndex = in.readInt();
        // -1 maps back to null. Any other value must be a valid DLStatus ordinal, or the array
        // index throws.
        int tmpStatus = in.readInt();
        this.status = tmpStatus == -1 ? null : DLStatus.values()[tmpStatus];
        this.isSelected = in.readByte() != 0;
    }

    public static final Parcelable.Creator<DownloadTask> CREATOR = new Parcelable.Creator<DownloadTask>() {
        @Override
        public DownloadTask createFromParcel(Parcel source) {
            return new DownloadTask(source);
        }

        @Override
        public DownloadTask[] newArray(int size) {
            return new DownloadTask[size];
        }
    };
}
