package com.quadanor.api.model;

/**
 * A thing as the library lists it.
 */
public class LibraryThing extends Thing {
}
