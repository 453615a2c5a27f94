package kr.co.caltetec.kstar.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A ranking category.
 */
public class Category implements Parcelable {
    public String id;
    public String name;

    public Category() {
    }

    protected Category(Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
