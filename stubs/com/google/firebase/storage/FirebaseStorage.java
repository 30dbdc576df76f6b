// Stand-in for Firebase Storage: a blob store kept as files under the app's files directory
// (files/blob-store/<path>). The application context is found through ActivityThread, since the app
// asks for the instance without a Context. Answers are gms Tasks completed on the main thread.
package com.google.firebase.storage;

import android.content.Context;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    /** Deletes every stored blob (for tests that need a fresh start). */
    public static void reset() {
        deleteTree(getInstance().root());
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    public StorageReference getReference(String location) {
        return new StorageReference(this, StorageReference.normalize(location));
    }

    /** The folder holding the blobs, under the current application's files directory. */
    File root() {
        return new File(application().getFilesDir(), "blob-store");
    }

    Context application() {
        Context context = null;
        try {
            context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            // handled below
        }
        if (context == null) {
            throw new IllegalStateException("No application context for the blob store");
        }
        return context;
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
