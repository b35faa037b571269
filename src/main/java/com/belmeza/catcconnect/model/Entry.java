/*
 * Holds one list row's values; every field is fixed at construction except eventId, which
 * setEventId can change later. isSection is false, which lets MainActivity cast any non-section
 * row to Entry.
 */
package com.belmeza.catcconnect.model;

/**
 * One appointment, sample, dose or notice of the main list. image is the section index (0
 * appointments, 1 samples, 2 doses, 3 notices) and eventId the calendar event, -1 when none.
 */
public class Entry implements Item {

    private final String id;
    private final String item;
    private final String provider;
    private final String datetime;
    private final int duration;
    private final String place;
    private final int image;
    private final String version;
    /**
     * The only mutable field, so a calendar event id can be attached to an entry that already
     * exists.
     */
    private long eventId;
    private final String status;

    /**
     * The parameters are stored one to one, in this order, with no checks; null strings are kept.
     */
    public Entry(String id, String item, String provider, String datetime, int duration, String place,
                 int image, String version, long eventId, String status) {
        this.id = id;
        this.item = item;
        this.provider = provider;
        this.datetime = datetime;
        this.duration = duration;
        this.place = place;
        this.image = image;
        this.version = version;
        this.eventId = eventId;
        this.status = status;
    }

    public String getDatetime() {
        return datetime;
    }

    /**
     * MainActivity shows this as minutes and hides it when it is 0 or less.
     */
    public int getDuration() {
        return duration;
    }

    public long getEventId() {
        return eventId;
    }

    public String getId() {
        return id;
    }

    public int getImage() {
        return image;
    }

    public String getItem() {
        return item;
    }

    public String getPlace() {
        return place;
    }

    public String getProvider() {
        return provider;
    }

    public String getStatus() {
        return status;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean isSection() {
        return false;
    }

    /**
     * Replaces the id given at construction, for example a -1 with the id of an event.
     */
    public void setEventId(long eventId) {
        this.eventId = eventId;
    }
}
