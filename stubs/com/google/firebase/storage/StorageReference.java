// Stand-in for Firebase Storage's StorageReference: one path ("Images/x") of the in-process blob store,
// kept as the file files/blob-store/<path> of the app.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.valroto.topspots.stubs.StubTasks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path; // without leading or trailing '/', "" for the root

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    static String normalize(String location) {
        StringBuilder out = new StringBuilder();
        for (String part : location.split("/")) {
            if (!part.isEmpty()) {
                if (out.length() > 0) {
                    out.append('/');
                }
                out.append(part);
            }
        }
        return out.toString();
    }

    public StorageReference child(String pathString) {
        return new StorageReference(storage, normalize(path + "/" + pathString));
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return "/" + path;
    }

    private File file() {
        return new File(storage.root(), path);
    }

    private Exception notFound() {
        // Failures here carry a FileNotFoundException, whereas Firebase Storage fails with a
        // StorageException whose code marks the object as not found.
        return new FileNotFoundException("Object does not exist at location: " + getPath());
    }

    /** The stored bytes; fails when there is no blob or it is larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(final long maxDownloadSizeBytes) {
        File f = file();
        if (!f.isFile()) {
            return StubTasks.fail(notFound());
        }
        if (f.length() > maxDownloadSizeBytes) {
            return StubTasks.fail(new IndexOutOfBoundsException("the maximum allowed buffer size was exceeded."));
        }
        try (InputStream in = new FileInputStream(f)) {
            return StubTasks.answer(readAll(in));
        } catch (IOException e) {
            return StubTasks.fail(e);
        }
    }

    /** A file:// Uri of the stored blob. */
    public Task<Uri> getDownloadUrl() {
        File f = file();
        // Firebase Storage answers instead with an https download URL for the object.
        return f.isFile() ? StubTasks.answer(Uri.fromFile(f)) : StubTasks.<Uri>fail(notFound());
    }

    public Task<Void> delete() {
        return file().isFile() && file().delete() ? StubTasks.<Void>answer(null) : StubTasks.<Void>fail(notFound());
    }

    /** The blobs directly under this path, by name. */
    public Task<ListResult> listAll() {
        List<StorageReference> items = new ArrayList<>();
        String[] names = file().list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                StorageReference ref = child(name);
                // Subfolders are left out here, whereas Firebase Storage reports them as prefixes
                // of the ListResult.
                if (ref.file().isFile()) {
                    items.add(ref);
                }
            }
        }
        return StubTasks.answer(new ListResult(items));
    }

    /** Stores the content behind uri, read through the app's ContentResolver. */
    public UploadTask putFile(final Uri uri) {
        return new UploadTask(this, new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                InputStream in = storage.application().getContentResolver().openInputStream(uri);
                if (in == null) {
                    throw new FileNotFoundException("Cannot read " + uri);
                }
                try {
                    return readAll(in);
                } finally {
                    in.close();
                }
            }
        });
    }

    public UploadTask putBytes(byte[] bytes) {
        final byte[] copy = bytes.clone();
        return new UploadTask(this, new Callable<byte[]>() {
            @Override
            public byte[] call() {
                return copy;
            }
        });
    }

    void write(byte[] bytes) throws IOException {
        File f = file();
        File parent = f.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
