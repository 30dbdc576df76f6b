package com.valroto.topspots.models;

/**
 * A user as stored in the "Users" collection and in each user's "Friends" and "Friend Requests"
 * sub-collections. The username is also a public field, because some screens read it directly;
 * field and getter map to the same document field "username".
 */
public class User {
    public String username;
    private String userId;
    private String email;
    private String bio;
    // Marker hues for the map, from 0 to 360
    private float friendColour;
    private float yourColour;
    private double avgRating;
    private int noOfRatings;
    private boolean premium;

    public User() {
        // Needed by Firestore's toObject
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public float getFriendColour() {
        return friendColour;
    }

    public void setFriendColour(float friendColour) {
        this.friendColour = friendColour;
    }

    public float getYourColour() {
        return yourColour;
    }

    public void setYourColour(float yourColour) {
        this.yourColour = yourColour;
    }

    public double getAvgRating() {
        return avgRating;
    }

    public void setAvgRating(double avgRating) {
        this.avgRating = avgRating;
    }

    public int getNoOfRatings() {
        return noOfRatings;
    }

    public void setNoOfRatings(int noOfRatings) {
        this.noOfRatings = noOfRatings;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }
}
