package com.renvetia.testing;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The geocoder service for the tests: every Geocoder answers with the addresses a test sets here.
 */
@Implements(Geocoder.class)
public class FixedGeocoder {

    public static final List<Address> addresses = new ArrayList<>();
    /** When set, every lookup fails with it, as without a network. */
    public static IOException failure;

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        if (failure != null) {
            throw failure;
        }
        return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
    }
}
