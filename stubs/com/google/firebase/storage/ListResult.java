// Stand-in for Firebase Storage's ListResult: the blobs (items) directly under one path of the
// in-process blob store.
package com.google.firebase.storage;

import java.util.List;

public class ListResult {

    private final List<StorageReference> items;

    ListResult(List<StorageReference> items) {
        this.items = items;
    }

    public List<StorageReference> getItems() {
        return items;
    }
}
