// Stand-in for Firebase Storage's OnProgressListener: told how far an upload of the in-process blob
// store has got.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
