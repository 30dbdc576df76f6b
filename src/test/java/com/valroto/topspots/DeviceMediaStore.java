package com.valroto.topspots;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device's media store (the system's MediaStore provider), which Robolectric,
 * the host, lacks: numbered rows whose pictures are kept as files. The start (LaunchApp) and the
 * tests' base (AppTest) register it under MediaStore.AUTHORITY; the app's manifest does not declare
 * it, as on a device the system's own provider answers.
 */
public class DeviceMediaStore extends ContentProvider {
    private int rows;

    private File file(Uri uri) {
        return new File(getContext().getFilesDir(), "media-" + uri.getLastPathSegment());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, ++rows);
        ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
        resolver.registerOutputStreamSupplier(row, () -> { try { return new FileOutputStream(file(row)); } catch (IOException e) { return null; } });
        resolver.registerInputStreamSupplier(row, () -> { try { return new FileInputStream(file(row)); } catch (IOException e) { return null; } });
        return row;
    }

    @Override public boolean onCreate() { return true; }
    @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 1; }
    @Override public int delete(Uri uri, String s, String[] a) { file(uri).delete(); return 1; }
    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
}
