package com.valroto.topspots.models;

import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;

/**
 * A spot as stored in the "Spots" collection. Each bean property is one document field, under the
 * same names SpotEdit writes in its maps. The timestamp is filled by the server when the spot is
 * first written, since CreateSpot never sets it.
 */
public class Spot {
    private String name;
    private String userId;
    private String username;
    private String description;
    private double latitude;
    private double longitude;
    private boolean bench;
    private String directionOfBench;
    private String location;
    // An object, so callers can tell an absent flag (null) from false.
    private Boolean image;
    private String imageUrl;
    // "everyone", "friends" or "you"; null on older spots.
    private String visibility;
    @ServerTimestamp
    private Date timestamp;

    public Spot() {
        // Needed by Firestore's toObject
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public boolean getBench() {
        return bench;
    }

    public void setBench(boolean bench) {
        this.bench = bench;
    }

    public String getDirectionOfBench() {
        return directionOfBench;
    }

    public void setDirectionOfBench(String directionOfBench) {
        this.directionOfBench = directionOfBench;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Boolean getImage() {
        return image;
    }

    public void setImage(Boolean image) {
        this.image = image;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
