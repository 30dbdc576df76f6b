package com.valroto.topspots.models;

/**
 * One stop of a tour, stored as an element of the tour's "checkpoints" list.
 */
public class Checkpoint {
    private double latitude;
    private double longitude;
    private String title;
    private String snippet;

    public Checkpoint() {
        // Needed by Firestore's toObject
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }
}
