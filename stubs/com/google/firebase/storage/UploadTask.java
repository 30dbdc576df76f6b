// Stand-in for Firebase Storage's UploadTask: stores bytes into the in-process blob store on the main
// thread, reports progress, then calls its success/failure listeners before its complete listeners
// (whatever order they were added in), as the real upload task does.
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    /** The state of an upload: how many bytes are stored, of how many, and where. */
    public static class TaskSnapshot {
        private final StorageReference storage;
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(StorageReference storage, long bytesTransferred, long totalByteCount) {
            this.storage = storage;
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }

        public StorageReference getStorage() {
            return storage;
        }
    }

    // success/failure listeners hang on outcome; complete listeners on finished, which completes after it
    private final TaskCompletionSource<TaskSnapshot> outcome = new TaskCompletionSource<>();
    private final TaskCompletionSource<TaskSnapshot> finished = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new ArrayList<>();

    UploadTask(final StorageReference target, final Callable<byte[]> content) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TaskSnapshot done;
                try {
                    byte[] bytes = content.call();
                    progress(new TaskSnapshot(target, 0, bytes.length));
                    target.write(bytes);
                    done = new TaskSnapshot(target, bytes.length, bytes.length);
                    progress(done);
                } catch (Exception e) {
                    outcome.setException(e);
                    finished.setException(e);
                    return;
                }
                outcome.setResult(done);
                finished.setResult(done);
            }
        });
    }

    private void progress(TaskSnapshot snapshot) {
        for (OnProgressListener<? super TaskSnapshot> listener : new ArrayList<>(progressListeners)) {
            listener.onProgress(snapshot);
        }
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    @Override
    public UploadTask addOnCompleteListener(final OnCompleteListener<TaskSnapshot> listener) {
        finished.getTask().addOnCompleteListener(new OnCompleteListener<TaskSnapshot>() {
            @Override
            public void onComplete(Task<TaskSnapshot> task) {
                listener.onComplete(UploadTask.this);
            }
        });
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        outcome.getTask().addOnSuccessListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        outcome.getTask().addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        outcome.getTask().addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(OnFailureListener listener) {
        outcome.getTask().addOnFailureListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Activity activity, OnFailureListener listener) {
        outcome.getTask().addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Executor executor, OnFailureListener listener) {
        outcome.getTask().addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public boolean isComplete() {
        return outcome.getTask().isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return outcome.getTask().isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return outcome.getTask().isCanceled();
    }

    @Override
    public TaskSnapshot getResult() {
        return outcome.getTask().getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> exceptionType) throws X {
        return outcome.getTask().getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return outcome.getTask().getException();
    }
}
