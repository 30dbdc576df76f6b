package com.valroto.topspots.models;

import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;

/**
 * A review in a spot's or tour's "Ratings" sub-collection, whose document id is the reviewer's
 * username. name is the rated spot or tour and type is "spot" or "tour". The username is also a
 * public field, because ReviewsFragment reads it directly; both map to the field "username".
 */
public class Rating {
    public String username;
    private float rating;
    private String reviewText;
    private String name;
    private String type;
    // Filled by the server on write; ReviewsFragment orders the reviews by it
    @ServerTimestamp
    private Date timestamp;

    public Rating() {
        // Needed by Firestore's toObject
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public String getReviewText() {
        return reviewText;
    }

    public void setReviewText(String reviewText) {
        this.reviewText = reviewText;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
