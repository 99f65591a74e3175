/*
 * A Thing that also carries its parent thing and its maker, parceled by writing the Thing fields
 * first and appending these two.
 */
package com.quadanor.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A made copy of a thing: the parent thing and the user who made it.
 */
public class ThingCopy extends Thing {

    private Thing thing;
    private User maker;

    public ThingCopy() {}

    public Thing getThing() {
        return thing;
    }

    public User getMaker() {
        return maker;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The super call must come first, because the Parcel constructor reads the inherited
        // fields through super(in) before thing and maker.
        super.writeToParcel(out, flags);
        out.writeParcelable(thing, flags);
        out.writeParcelable(maker, flags);
    }

    protected ThingCopy(Parcel in) {
        super(in);
        thing = in.readParcelable(Thing.class.getClassLoader());
        maker = in.readParcelable(User.class.getClassLoader());
    }

    /**
     * Hides Thing.CREATOR, so copies rebuild as ThingCopy.
     */
    public static final Parcelable.Creator<ThingCopy> CREATOR = new Parcelable.Creator<ThingCopy>() {
        public ThingCopy createFromParcel(Parcel in) {
            return new ThingCopy(in);
        }

        public ThingCopy[] newArray(int size) {
            return new ThingCopy[size];
        }
    };
}
