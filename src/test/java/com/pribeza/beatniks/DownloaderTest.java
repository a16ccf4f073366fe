/*
 * Tests Downloader against Robolectric's download service. Each test queues ids "a" and "b" and
 * begins downloading, then writes status and byte counts into the service's requests with
 * UnityHost.progress and reads them back through updateStatus. A custom shadow, installed only for
 * the disk-full test, makes the failure reason read as insufficient space.
 */
package com.pribeza.beatniks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private static final String FILES = "/storage/emulated/0/Android/data/com.pribeza.beatniks/files/";
    private ActivityController<BeatniksActivity> controller;
    private Downloader downloader;

    /** Robolectric's download service reports no failure reason; this one reports insufficient space. */
    @Implements(DownloadManager.class)
    public static class ShadowDiskFullDownloadManager extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    // Only the COLUMN_REASON column is rewritten; every other int column is passed
                    // through from Robolectric's cursor.
                    return column == getColumnIndex(DownloadManager.COLUMN_REASON)
                            ? DownloadManager.ERROR_INSUFFICIENT_SPACE : super.getInt(column);
                }
            };
        }
    }

    @Before
    public void launch() {
        controller = UnityHost.launch();
        downloader = controller.get().getDownloader();
        downloader.enqueueDownload("a", "https://downloads.example.com/a.zip", FILES + "packs/a.zip");
        downloader.enqueueDownload("b", "https://downloads.example.com/b.zip", FILES + "packs/b.zip");
        // Requests exist in the download service only after beginDownloading.
        downloader.beginDownloading();
    }

    @Test
    public void downloadsGoUnderTheFilesDirAndReportTheirStatus() {
        // The destination is the external files dir plus the relative "packs/a.zip", whatever path
        // that dir has under Robolectric.
        File expected = new File(BeatniksActivity.context.getExternalFilesDir(""), "packs/a.zip");
        assertEquals(Uri.fromFile(expected), UnityHost.download("a").getDestination());
        UnityHost.progress("a", DownloadManager.STATUS_RUNNING, 512, 2048);
        downloader.updateStatus("a");
        // 512 of 2048 bytes is exactly 0.25 as a float, so a zero delta is enough.
        assertEquals(0.25f, downloader.getProgress("a"), 0f);
        assertFalse(downloader.isDone("a"));
        UnityHost.progress("a", DownloadManager.STATUS_PAUSED, 1024, 2048);
        downloader.updateStatus("a");
        assertTrue(downloader.isPaused("a"));
        UnityHost.progress("a", DownloadManager.STATUS_SUCCESSFUL, 2048, 2048);
        downloader.updateStatus("a");
        assertTrue(downloader.isDone("a"));
        assertFalse(downloader.isPaused("a"));
        assertFalse(downloader.hadError("a"));

        UnityHost.progress("b", DownloadManager.STATUS_FAILED, 0, 2048);
        downloader.updateStatus("b");
        assertTrue(downloader.hadError("b"));
        assertFalse(downloader.hadDiskFullError("b"));
    }

    @Test
    public void anUnknownIdAnswersAsAnError() {
        // "c" was never queued: updateStatus does not throw, every error flag reads true and
        // progress reads 0.
        downloader.updateStatus("c");
        assertFalse(downloader.isDone("c"));
        assertFalse(downloader.isPaused("c"));
        assertTrue(downloader.hadError("c"));
        assertTrue(downloader.hadDiskFullError("c"));
        assertEquals(0f, downloader.getProgress("c"), 0f);
    }

    @Test
    public void closingTheActivityCancelsOnlyUnfinishedDownloads() {
        UnityHost.progress("a", DownloadManager.STATUS_SUCCESSFUL, 2048, 2048);
        downloader.updateStatus("a");
        // Only "a" was marked successful; "b" never had a status set, so destroy cancels it and
        // its request disappears.
        controller.pause().stop().destroy();
        assertNotNull(UnityHost.download("a"));
        assertNull(UnityHost.download("b"));
    }

    @Test
    @Config(shadows = ShadowDiskFullDownloadManager.class)
    public void insufficientSpaceIsADiskFullError() {
        UnityHost.progress("b", DownloadManager.STATUS_FAILED, 0, 2048);
        downloader.updateStatus("b");
        assertTrue(downloader.hadError("b"));
        assertTrue(downloader.hadDiskFullError("b"));
    }
}
