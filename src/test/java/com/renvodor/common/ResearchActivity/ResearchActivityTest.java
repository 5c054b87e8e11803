/*
 * Tests ResearchActivity's list of three rows (two files and a link), downloads through
 * DownloadService, pause and resume, and the storage permission flow. open() builds the screen
 * with the extras the drawer row passes. Robolectric only records started services, so tapDownload
 * builds DownloadService from the recorded intent and delivers it with startCommand. Later taps on
 * the same row send further intents, which the tests hand to the same service instance with rising
 * start ids. The slow-network test answers the download from a local socket so it can release the
 * file in parts.
 */
package com.renvodor.common.ResearchActivity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvodor.TestSupport;
import com.renvodor.common.R;
import com.renvodor.common.ResearchActivity.service.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.renvodor.TestSupport.findText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The research list (drawer row 2) with the server stand-in's seed files and link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ResearchActivityTest {
    /**
     * Kept so the tests can grant permissions and read the services the screen starts.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitServer();
        app = RuntimeEnvironment.getApplication();
    }

    /** The screen as the drawer's research row starts it. */
    private ResearchActivity open() {
        Bundle extras = new Bundle();
        // The screen reads fragmentId and Title from its extras; the title is later checked
        // against titleHeader.
        extras.putInt("fragmentId", 9);
        extras.putString("Title", "Scientific research");
        // visible() attaches the window so the RecyclerView lays out children; getChildAt in the
        // tests depends on it.
        return Robolectric.buildActivity(ResearchActivity.class,
                new Intent(app, ResearchActivity.class).putExtras(extras)).setup().visible().get();
    }

    private static RecyclerView list(ResearchActivity research) {
        return research.findViewById(R.id.browser_sub_list_view);
    }

    private static TextView button(View row) {
        return row.findViewById(R.id.btnDownload);
    }

    private static String status(View row) {
        return ((TextView) row.findViewById(R.id.tvStatus)).getText().toString();
    }

    /** Taps the row's button and hands the service the request the tap sent, as the system would. */
    private ServiceController<DownloadService> tapDownload(View row) {
        button(row).performClick();
        // Flags 0 and start id 1; the later pause and resume intents are delivered with ids 2 and
        // 3, so each counts as a separate start.
        return Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void listsFilesAndALinkAndDownloadsAndOpensAFile() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResearchActivity research = open();
        // Three laid-out children mean the list has loaded: a PDF, a text file and a link, in that
        // order.
        TestSupport.idleUntil(() -> list(research).getChildCount() == 3);
        assertEquals("Scientific research", ((TextView) research.findViewById(R.id.titleHeader)).getText().toString());
        View pdf = list(research).getChildAt(0);
        View text = list(research).getChildAt(1);
        View link = list(research).getChildAt(2);
        assertNotNull(findText(pdf, "Vitamin D Study.pdf"));
        assertEquals("Not downloaded", status(pdf));
        assertEquals("Download", button(pdf).getText().toString());
        assertNotNull(findText(link, "Diabetes Care"));

        tapDownload(text);
        TestSupport.idleUntil(() -> button(text).getText().toString().equals("Open"));
        assertEquals("Downloaded", status(text));
        // A finished download leaves the row at 100 progress, with the status "Downloaded" and the
        // button "Open".
        assertEquals(100, ((ProgressBar) text.findViewById(R.id.progressBar)).getProgress());
        // The file is saved under external storage's Download folder with the row's title as its
        // name, while its content begins with the server's own file name.
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/Antibiotics Guide.txt");
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).startsWith("Pharmacy document: antibiotics-guide.txt"));

        button(text).performClick();
        // Opening a downloaded file starts ACTION_VIEW with the saved path and the MIME type
        // text/plain.
        Intent view = shadowOf(research).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(saved.getPath(), view.getData().getPath());
        assertEquals("text/plain", view.getType());

        button(link).performClick();
        // The link row opens its address with ACTION_VIEW directly and starts no service.
        view = shadowOf(research).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://guide.example/research/diabetes-care", view.getDataString());
    }

    @Test
    public void showsProgressAndPausesAndResumes() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResearchActivity research = open();
        TestSupport.idleUntil(() -> list(research).getChildCount() == 3);
        View pdf = list(research).getChildAt(0);
        ProgressBar progress = pdf.findViewById(R.id.progressBar);

        // A slow network: the file's first half arrives, and the rest waits until the test sends it.
        ServiceController<DownloadService> service;
        // Port 0 lets the system pick a free port; with http.proxyPort set to it, the test expects
        // the download's HTTP request to arrive on this socket.
        try (ServerSocket network = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(network.getLocalPort()));
            service = tapDownload(pdf);
            try (Socket connection = network.accept()) {
                // The request is read and discarded, since the reply does not depend on it.
                connection.getInputStream().read(new byte[4096]);
                OutputStream answer = connection.getOutputStream();
                // The header promises 1000 bytes but only 500 are sent, so progress works out to
                // 500 × 100 / 1000 = 50, the value waited for below.
                answer.write("HTTP/1.1 200 OK\r\nContent-Type: application/pdf\r\nContent-Length: 1000\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                answer.write(new byte[500]);
                answer.flush();
                TestSupport.idleUntil(() -> progress.getProgress() == 50);
                assertEquals("Downloading", status(pdf));
                assertEquals("Pause", button(pdf).getText().toString());

                // Pause sends a new intent to the service, delivered here by hand as start id 2.
                button(pdf).performClick();
                service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
                // These 100 bytes arrive after the pause, giving a read that is waiting on the
                // socket something to return.
                answer.write(new byte[100]);
                answer.flush();
                TestSupport.idleUntil(() -> status(pdf).equals("Paused"));
                assertEquals("Resume", button(pdf).getText().toString());
            }
        } finally {
            // Restores the network settings after the socket closes, whether or not the test
            // passed, so the resume below reaches the server.
            TestSupport.setOnline(true);
        }

        button(pdf).performClick();
        // Resume is delivered as start id 3, after the socket has closed.
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        TestSupport.idleUntil(() -> status(pdf).equals("Downloaded"));
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/Vitamin D Study.pdf");
        // The first four bytes being "%PDF" show the saved file starts with the server's PDF, not
        // the zero bytes the socket sent.
        assertArrayEquals("%PDF".getBytes(StandardCharsets.US_ASCII), java.util.Arrays.copyOf(Files.readAllBytes(saved.toPath()), 4));
    }

    @Test
    public void listsOnlyOnceStorageIsAllowed() throws Exception {
        ResearchActivity research = open();
        TestSupport.idleFor(500);
        // Without the permission, the screen asks for WRITE_EXTERNAL_STORAGE and lists nothing
        // while the request is open.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(research).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, list(research).getChildCount());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests itself, so the test calls the callback
        // as the system would.
        research.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.idleUntil(() -> list(research).getChildCount() == 3);
    }

    @Test
    public void listsAlsoWhenStorageIsRefused() throws Exception {
        ResearchActivity research = open();
        TestSupport.idleFor(500);
        // A refusal still loads the list and hides the progress header.
        research.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        TestSupport.idleUntil(() -> list(research).getChildCount() == 3);
        assertEquals(View.GONE, research.findViewById(R.id.linlaHeaderProgress).getVisibility());
    }

    @Test
    public void offlineSaysSoAndAFailedDownloadOffersRetry() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestSupport.setOnline(false);
        try {
            ResearchActivity offline = open();
            TextView empty = offline.findViewById(R.id.empty_view_text);
            // Offline, the empty view shows the no-connection text instead of rows.
            TestSupport.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
            assertEquals("No internet connection", empty.getText().toString());
        } finally {
            TestSupport.setOnline(true);
        }

        ResearchActivity research = open();
        TestSupport.idleUntil(() -> list(research).getChildCount() == 3);
        View pdf = list(research).getChildAt(0);
        // The list is loaded online first, then the network is cut so that only the download
        // fails.
        TestSupport.setOnline(false);
        try {
            tapDownload(pdf);
            TestSupport.idleUntil(() -> status(pdf).equals("Download error"));
            assertEquals("Retry", button(pdf).getText().toString());
        } finally {
            TestSupport.setOnline(true);
        }
        button(pdf).performClick();
        // Retry sends a new download request, with the same action string DownloadService
        // receives.
        assertEquals("com.renvodor.common:action_download", shadowOf(app).getNextStartedService().getAction());
    }
}
