package com.vellevio.workplace.core.printing.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where an uploaded file for printing was stored on the server: its file name and its directory
 * (backslash separated).
 */
public class PrintJob implements Parcelable {

    private String fileName;
    private String directory;

    public PrintJob() {
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.fileName);
        dest.writeString(this.directory);
    }

    public static final Parcelable.Creator<PrintJob> CREATOR
            = new Parcelable.Creator<PrintJob>() {
        @Override
        public PrintJob createFromParcel(Parcel in) {
            return new PrintJob(in);
        }

        @Override
        public PrintJob[] newArray(int size) {
            return new PrintJob[size];
        }
    };

    private PrintJob(Parcel in) {
        this.fileName = in.readString();
        this.directory = in.readString();
    }
}
