package com.solvora.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a chat file upload carries from ChatScreen through UploadService to FileStatusReceiver,
 * which builds the "FILE|url|type|size|name|thumb" message from it. fileType is 1 image, 2 video,
 * 3 audio (MessageType).
 */
public class FileInfo implements Parcelable {

    public String thumbnailPath;
    public int fileType;
    public long fileSize;
    public String fileName;

    public FileInfo(String thumbnailPath, int fileType, long fileSize, String fileName) {
        this.thumbnailPath = thumbnailPath;
        this.fileType = fileType;
        this.fileSize = fileSize;
        this.fileName = fileName;
    }

    protected FileInfo(Parcel in) {
        thumbnailPath = in.readString();
        fileType = in.readInt();
        fileSize = in.readLong();
        fileName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(thumbnailPath);
        dest.writeInt(fileType);
        dest.writeLong(fileSize);
        dest.writeString(fileName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };
}
