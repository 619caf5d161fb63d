package com.desmond.squarecamera;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for SquareCamera's ImageParameters (not served here): the preview's size and
 * orientation, and the covers that crop the preview to a square. Parcelable, so it can travel in a
 * fragment's arguments.
 */
public class ImageParameters implements Parcelable {
    public boolean mIsPortrait;
    public int mDisplayOrientation;
    public int mLayoutOrientation;
    public int mCoverHeight, mCoverWidth;
    public int mPreviewHeight, mPreviewWidth;

    public ImageParameters() {
    }

    protected ImageParameters(Parcel in) {
        mIsPortrait = in.readByte() != 0;
        mDisplayOrientation = in.readInt();
        mLayoutOrientation = in.readInt();
        mCoverHeight = in.readInt();
        mCoverWidth = in.readInt();
        mPreviewHeight = in.readInt();
        mPreviewWidth = in.readInt();
    }

    public boolean isPortrait() {
        return mIsPortrait;
    }

    /** Each cover takes half of what the preview's long side has beyond its short side. */
    public void calculateCoverWidthHeight() {
        int excess = Math.abs(mPreviewHeight - mPreviewWidth) / 2;
        mCoverHeight = mIsPortrait ? excess : mPreviewHeight;
        mCoverWidth = mIsPortrait ? mPreviewWidth : excess;
    }

    public ImageParameters createCopy() {
        Parcel parcel = Parcel.obtain();
        try {
            writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return new ImageParameters(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (mIsPortrait ? 1 : 0));
        dest.writeInt(mDisplayOrientation);
        dest.writeInt(mLayoutOrientation);
        dest.writeInt(mCoverHeight);
        dest.writeInt(mCoverWidth);
        dest.writeInt(mPreviewHeight);
        dest.writeInt(mPreviewWidth);
    }

    public static final Creator<ImageParameters> CREATOR = new Creator<ImageParameters>() {
        @Override
        public ImageParameters createFromParcel(Parcel in) {
            return new ImageParameters(in);
        }

        @Override
        public ImageParameters[] newArray(int size) {
            return new ImageParameters[size];
        }
    };
}
