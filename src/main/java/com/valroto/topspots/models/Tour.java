package com.valroto.topspots.models;

import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;
import java.util.List;

/**
 * A tour as stored in the "Tours" collection, whose document id is the tour name. The checkpoints
 * and the walking route (polylines) are stored as lists inside the document.
 */
public class Tour {
    private String tourName;
    private String description;
    private List<Checkpoint> checkpoints;
    private List<FLatLng> polylines;
    private String username;
    private String userId;
    // "everyone", "friends" or "you"
    private String visibility;
    private boolean circuit;
    // Shown as it is by TourFragment, e.g. "1 hour 5 mins"
    private String totalDuration;
    @ServerTimestamp
    private Date timestamp;

    public Tour() {
        // Needed by Firestore's toObject
    }

    public String getTourName() {
        return tourName;
    }

    public void setTourName(String tourName) {
        this.tourName = tourName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Checkpoint> getCheckpoints() {
        return checkpoints;
    }

    public void setCheckpoints(List<Checkpoint> checkpoints) {
        this.checkpoints = checkpoints;
    }

    public List<FLatLng> getPolylines() {
        return polylines;
    }

    public void setPolylines(List<FLatLng> polylines) {
        this.polylines = polylines;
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

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public boolean isCircuit() {
        return circuit;
    }

    public void setCircuit(boolean circuit) {
        this.circuit = circuit;
    }

    public String getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(String totalDuration) {
        this.totalDuration = totalDuration;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
