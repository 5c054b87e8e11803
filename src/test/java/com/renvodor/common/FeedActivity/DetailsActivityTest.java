/*
 * Drives the article screen with Robolectric against the local server that TestSupport waits for.
 * One test opens the screen from a real feed card on the main screen; the others build it directly
 * from the extras a card passes, through openArticle. The share tests register installed packages
 * that answer ACTION_SEND text/plain, press the share button, and inspect either the chooser
 * dialog or the intents it starts. They check how the shared text, subject and image attachment
 * are built from the article, and which image goes out when the network is slow or offline. setUp
 * must run first so that requests reach the server and the last test's leftovers are cleared.
 */
package com.renvodor.common.FeedActivity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvodor.TestSupport;
import com.renvodor.common.R;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.pharmacy.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static com.renvodor.TestSupport.clickableWithText;
import static com.renvodor.TestSupport.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The article screen a feed card opens, and sharing the article from it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class DetailsActivityTest {
    /**
     * These match the first seed feed the server returns, which the card test opens from the list
     * and compares against.
     */
    private static final String TITLE = "Winter flu season: how to stay well";
    /**
     * Worked example: each of the two sentences ends with a blank line in FORMATTED, so the screen
     * shows the first sentence, two newlines, the second sentence, two newlines.
     */
    private static final String DESCRIPTION = "Simple steps that protect your family during the flu season. Wash your hands often.";
    /** The description as the screen shows and shares it: one sentence a paragraph. */
    private static final String FORMATTED = "Simple steps that protect your family during the flu season.\n\nWash your hands often.\n\n";
    /**
     * Follows the formatted description in the shared texts checked below, so the expected
     * EXTRA_TEXT values are built by concatenation.
     */
    private static final String SHARED_BY = "\nShared by Pharmacy";

    /**
     * Set in setUp for each test; install and sharedImage read the package manager and storage
     * folder through it.
     */
    private CommonApplication app;

    @Before
    public void setUp() throws Exception {
        // Must come before anything makes a request: it points the HTTP proxy at the server port
        // and cancels requests left from the previous test.
        TestSupport.awaitServer();
        app = (CommonApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void cardOpensArticleWithItsLinkAndUpGoesBack() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        FeedFragment feed = FeedFragmentTest.feedTab(main);
        // Volley delivers the feed on the main looper, so the looper has to run until the adapter
        // has rows.
        TestSupport.idleUntil(() -> feed.adapter != null && feed.adapter.getItemCount() > 0);
        RecyclerView list = feed.getView().findViewById(R.id.browser_sub_list_view);
        // Child 0 is the banner row, so child 1 is the first feed card, the article this test
        // expects.
        list.getChildAt(1).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), open.getComponent().getClassName());

        // The screen is built from the very intent the card produced, so the extras that intent
        // carries are what is under test.
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, open).setup().visible().get();
        assertEquals(TITLE, ((TextView) details.findViewById(R.id.title_info)).getText().toString());
        TextView description = details.findViewById(R.id.sub_info);
        // Polled through idleUntil rather than asserted at once, so the check passes whether the
        // text is set during setup or by later main-looper work.
        TestSupport.idleUntil(() -> description.getText().toString().equals(FORMATTED));
        // The comparison is exact, including the two leading spaces of the expected title.
        assertEquals("  Details", ((CollapsingToolbarLayout) details.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
        ImageView backdrop = details.findViewById(R.id.backdrop);
        // Picasso shows what it loaded from the server in its own drawable; the placeholder is a plain one.
        TestSupport.idleUntil(() -> backdrop.getDrawable() != null
                && backdrop.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));

        // The see-all text must fire ACTION_VIEW with the link extra as its data.
        details.findViewById(R.id.see_all_details_text).performClick();
        Intent link = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://guide.example/articles/flu-season", link.getDataString());

        // The up button is an ImageButton child of the toolbar; the loop clicks any such child
        // instead of relying on its index.
        Toolbar toolbar = details.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(details.isFinishing());
    }

    /** An installed app that takes ACTION_SEND text/plain in the given activity. */
    private void install(String packageName, String activityName, String label) {
        PackageManager packages = app.getPackageManager();
        ApplicationInfo application = new ApplicationInfo();
        application.packageName = packageName;
        application.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = application;
        // Installing the package lets the package manager answer label and icon lookups for it.
        shadowOf(packages).installPackage(info);
        shadowOf(packages).setApplicationIcon(packageName, new ColorDrawable());
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = packageName;
        target.activityInfo.name = activityName;
        // The resolve info shares the same ApplicationInfo, so a label loaded through it can reach
        // nonLocalizedLabel.
        target.activityInfo.applicationInfo = application;
        // The intent must match the share query: action SEND with type text/plain.
        shadowOf(packages).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
    }

    /** The article screen as a feed card opens it. */
    private DetailsActivity openArticle() throws Exception {
        // Title, image path, description and link match the first seed feed, as the card test sees
        // them.
        Bundle extras = new Bundle();
        extras.putString("Title", TITLE);
        extras.putString("Image", "uploads/feeds/feed-1-flu.jpg");
        extras.putString("Description", DESCRIPTION);
        extras.putString("Link", "http://guide.example/articles/flu-season");
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class,
                new Intent(app, DetailsActivity.class).putExtras(extras)).setup().visible().get();
        TextView description = details.findViewById(R.id.sub_info);
        // Returns only once the description shows in its formatted form, so each share test starts
        // from a fully set-up screen.
        TestSupport.idleUntil(() -> description.getText().toString().equals(FORMATTED));
        return details;
    }

    @Test
    public void shareListsTheKnownAppsAndSendsToThePickedOne() throws Exception {
        // As on a device: INTERNET is granted at install, and the main screen has set up the Facebook SDK.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        app.initialize(app);
        install("com.whatsapp", "com.whatsapp.ContactPicker", "WhatsApp");
        install("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias", "Facebook");
        install("com.google.android.gm", "com.google.android.gm.ComposeActivityGmailExternal", "Gmail");
        // This package resolves the same intent but is not one the screen knows, so the sheet must
        // leave it out.
        install("com.example.notes", "com.example.notes.ShareActivity", "Notes");
        DetailsActivity details = openArticle();

        // The share button; with more than one known app installed it opens a sheet dialog.
        details.findViewById(R.id.fb_details).performClick();
        // Runs the looper briefly so the dialog is shown before ShadowDialog is read.
        TestSupport.idleFor(200);
        Dialog sheet = ShadowDialog.getLatestDialog();
        View apps = sheet.getWindow().getDecorView();
        assertNull(findText(apps, "Notes"));

        // clickableWithText climbs from the label to the row that holds the click listener.
        clickableWithText(apps, "Gmail").performClick();
        Intent gmail = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, gmail.getAction());
        assertEquals("com.google.android.gm.ComposeActivityGmailExternal", gmail.getComponent().getClassName());
        assertEquals("text/plain", gmail.getType());
        // The mail share sends the formatted description followed by the footer as text, and the
        // title plus a newline as subject.
        assertEquals(FORMATTED + SHARED_BY, gmail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(TITLE + "\n", gmail.getStringExtra(Intent.EXTRA_SUBJECT));

        clickableWithText(apps, "WhatsApp").performClick();
        // The messaging share waits for the image download, so its intent appears only after the
        // looper has run.
        TestSupport.idleUntil(() -> shadowOf(details).peekNextStartedActivity() != null);
        Intent whatsApp = shadowOf(details).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsApp.getComponent().getPackageName());
        // Unlike the mail share, this one is typed image/jpeg and its text starts with the title:
        // title, newline, formatted description, footer.
        assertEquals("image/jpeg", whatsApp.getType());
        assertEquals(TITLE + "\n" + FORMATTED + SHARED_BY, whatsApp.getStringExtra(Intent.EXTRA_TEXT));
        // A content URI from the app's file provider that names the file in the share folder, the
        // same file sharedImage reads.
        assertEquals("content://com.renvodor.pharmacy.pharmacyworld.fileprovider/share/news101.jpg",
                whatsApp.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // The article's image, downloaded from the server while the user picked the app.
        assertTrue(sharedImage().length() > 0);

        clickableWithText(apps, "Facebook").performClick();
        Intent facebook = shadowOf(details).getNextStartedActivity();
        // This target is not started directly; the Facebook SDK's own activity is started, with
        // the feed protocol action.
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        assertEquals("feed", facebook.getStringExtra("com.facebook.platform.protocol.PROTOCOL_ACTION"));
    }

    @Test
    public void aSingleMessagingAppGetsTheWholeImage() throws Exception {
        // Only one known app is installed, so the share button skips the sheet and shares at once.
        install("com.whatsapp", "com.whatsapp.ContactPicker", "WhatsApp");
        DetailsActivity details = openArticle();
        // A slow network: each image arrives half a second after it is asked for.
        try (ServerSocket network = new ServerSocket(0)) {
            // The proxy now points at this socket, so image fetches reach the thread below instead
            // of the server.
            System.setProperty("http.proxyPort", String.valueOf(network.getLocalPort()));
            // The thread ends when the try block closes the socket and accept throws.
            new Thread(() -> {
                try {
                    while (true) {
                        try (Socket connection = network.accept()) {
                            // Reads one chunk of the request and ignores it; the reply is the same
                            // whatever was asked.
                            connection.getInputStream().read(new byte[4096]);
                            Thread.sleep(500);
                            // A four-byte body, so a complete download leaves a four-byte file;
                            // the last assertion relies on that.
                            connection.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 4\r\n\r\nJPEG".getBytes(StandardCharsets.US_ASCII));
                        }
                    }
                } catch (Exception closed) {
                    // The test is done with the network.
                }
            }).start();
            details.findViewById(R.id.fb_details).performClick();
            // The share intent only follows the delayed download.
            TestSupport.idleUntil(() -> shadowOf(details).peekNextStartedActivity() != null);
        } finally {
            // Restores the server port and the online state even if the wait fails, so later tests
            // do not point at the closed socket.
            TestSupport.setOnline(true);
        }
        // Four bytes shows that the whole slow reply reached the file before the share went out,
        // not a partial or empty file.
        assertEquals(4, sharedImage().length());
    }

    /** The file that the messaging app's share attaches. */
    private File sharedImage() {
        // Same folder and file name as the content URI the messaging share carries.
        return new File(app.getStorageFile(app, "share"), "news101.jpg");
    }

    @Test
    public void noKnownAppDoesNothingAndASingleOneIsUsedAtOnce() throws Exception {
        DetailsActivity details = openArticle();
        // No known app is installed yet, so no sheet appears and nothing is started.
        details.findViewById(R.id.fb_details).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(details).getNextStartedActivity());

        install("com.whatsapp", "com.whatsapp.ContactPicker", "WhatsApp");
        // Offline there is no active network and the proxy is a closed port, so the article image
        // cannot be fetched.
        TestSupport.setOnline(false);
        try {
            details.findViewById(R.id.fb_details).performClick();
            // With one known app the share goes straight out, again with no sheet.
            assertNull(ShadowDialog.getLatestDialog());
            TestSupport.idleUntil(() -> shadowOf(details).peekNextStartedActivity() != null);
            Intent whatsApp = shadowOf(details).getNextStartedActivity();
            assertEquals("com.whatsapp", whatsApp.getComponent().getPackageName());
            // Offline, the app's own placeholder picture goes instead of the article's image.
            assertEquals("android.resource://com.renvodor.pharmacy.pharmacyworld/drawable/image_placeholder",
                    whatsApp.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        } finally {
            TestSupport.setOnline(true);
        }
    }
}
