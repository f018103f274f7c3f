/*
 * Carries a what, an arg1 and an obj between requests, callbacks and components, and can travel in
 * a Parcel or by Java serialisation.
 */
package com.android.yuu1.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A request or callback tag, after android.os.Message: what selects the case, arg1 carries a row
 * position or the load-more mark AsyncActivity.REQUEST_LOAD_MORE, obj a value (a String).
 */
public class Tag implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    public int what;
    public int arg1;
    /**
     * obj must suit both transports: Parcel.writeValue must accept it, and Java serialisation
     * needs it to be Serializable.
     */
    public Object obj;

    public static Tag create(int what) {
        return create(what, 0);
    }

    public static Tag create(int what, int arg1) {
        Tag tag = new Tag();
        tag.what = what;
        tag.arg1 = arg1;
        return tag;
    }

    public static Tag create(int what, Object obj) {
        Tag tag = create(what);
        tag.obj = obj;
        return tag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(what);
        dest.writeInt(arg1);
        dest.writeValue(obj);
    }

    public static final Creator<Tag> CREATOR = new Creator<Tag>() {
        @Override
        public Tag createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so what is read before arg1, matching the
            // order they were written.
            Tag tag = create(in.readInt(), in.readInt());
            // Tag's class loader resolves any app class stored in obj.
            tag.obj = in.readValue(Tag.class.getClassLoader());
            return tag;
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };
}
