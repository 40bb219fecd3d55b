/*
 * A publication the user can choose, with an id and a name, that can travel in intents and bundles
 * as a Parcelable.
 */
package com.calvabex.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A publication the user can choose.
 */
public class Paper implements Parcelable {
    private final int id;
    private final String name;

    public Paper(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads the fields in the order writeToParcel writes them, id then name; changing one order
     * without the other mixes the fields up.
     */
    private Paper(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the name, so any view that shows the object through toString shows the publication's
     * name.
     */
    @Override
    public String toString() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Paper> CREATOR = new Creator<Paper>() {
        @Override
        public Paper createFromParcel(Parcel in) {
            return new Paper(in);
        }

        @Override
        public Paper[] newArray(int size) {
            return new Paper[size];
        }
    };
}
