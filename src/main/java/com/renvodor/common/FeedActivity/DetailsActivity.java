/*
 * Shows one feed item whose title, image path, description and link arrive as intent extras, and
 * lets the user open the link or share the item. After the layout is filled, a posted runnable
 * starts a background task that rewrites the description field as one paragraph per sentence and
 * puts it back into the text view. Sharing starts a thread that saves the item's image to a fixed
 * file in the app's share folder, then collects matching send targets and passes the chosen one to
 * shareTo. shareTo builds either an SDK link dialog, an image-plus-text intent or a plain text
 * intent. The description and thread fields are shared across these steps.
 */
package com.renvodor.common.FeedActivity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvodor.common.R;
import com.renvodor.common.Views.AppListBottomSheet;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.font.FontLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DetailsActivity extends AppCompatActivity {

    TextView titleText;
    TextView subText;
    String title;
    String imageUrl;
    String description;
    String link;
    View facebookView;
    Toolbar toolbar;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread.
     */
    Handler handler = new Handler();
    /**
     * Holds the most recent download thread so shareTo can pass it on; each share tap replaces it
     * with a new one.
     */
    Thread thread;
    private Context context;
    private CommonApplication app;
    /**
     * AsyncTask.execute has to be called on the main thread, which is where this runs. A new task
     * is created on each run because one AsyncTask instance can execute only once.
     */
    public Runnable formatTaskRunnable = new Runnable() {
        @Override
        public void run() {
            new DescriptionFormatTask().execute(new String[0]);
        }
    };


    Runnable imageRunnable = new Runnable() {
        @Override
        public void run() {
            // Download the article image for sharing when online
            if (app.isNetworkAvailable()) {
                // The full image address is the app id string followed by the relative path from
                // the intent, the same address used for the backdrop and the link dialog.
                downloadImage(app.getAppId() + imageUrl);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = getApplicationContext();
        app = (CommonApplication) context;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news_details);
        Intent intent = getIntent();
        title = intent.getStringExtra("Title");
        imageUrl = intent.getStringExtra("Image");
        description = intent.getStringExtra("Description");
        link = intent.getStringExtra("Link");


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        collapsingToolbarLayout.setTitle("  " + getString(R.string.details));
        collapsingToolbarLayout.setCollapsedTitleTypeface(FontLoader.getLocalizedTypeface(context, "Bold"));
        collapsingToolbarLayout.setExpandedTitleTypeface(FontLoader.getLocalizedTypeface(context, "Bold"));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ImageView backdrop = (ImageView) findViewById(R.id.backdrop);

        // The image is loaded only for a non-empty path; the colour patch shows while loading and
        // stays if loading fails.
        if (!imageUrl.isEmpty()) {
            app.getPicasso().load(app.getAppId() + imageUrl)
                    .placeholder(R.drawable.empty_color_patch)
                    .error(R.drawable.empty_color_patch)
                    .into(backdrop);
        }

        titleText = (TextView) findViewById(R.id.title_info);
        subText = (TextView) findViewById(R.id.sub_info);
        titleText.setText(title);

        // The raw description is shown at once; the formatted text replaces it when the background
        // task finishes.
        subText.setText(description);
        // Posting instead of executing directly defers formatting until onCreate has returned.
        handler.post(formatTaskRunnable);

        facebookView = findViewById(R.id.fb_details);

        facebookView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareArticle();
            }
        });

        Button seeAllText = (Button) findViewById(R.id.see_all_details_text);
        seeAllText.setTypeface(FontLoader.getLocalizedTypeface(context, "Bold"));

        seeAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // link comes straight from the intent extra, so the button does nothing when that
                // extra was absent.
                if (link != null) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    startActivity(browserIntent);
                }
            }
        });
    }

    /**
     * doInBackground formats the description on a worker thread, then onPostExecute on the main
     * thread shows the rewritten field.
     */
    private class DescriptionFormatTask extends AsyncTask {
        int counter = 0;
        boolean enabled = true;

        protected Void formatDescription(String... params) {

            try {
                // Put each sentence on its own paragraph
                String[] list = description.split("\\.");
                // If description is null the split above throws before this reset, so the field
                // stays null and only a debug log is written.
                description = "";

                for (int i = 0; i < list.length; i++) {
                    if (list[i].length() > 2) {
                        // Only the first space is removed, so a fragment with two leading spaces
                        // keeps one.
                        if (list[i].startsWith(" ")) {
                            description += list[i].replaceFirst(" ", "") + ".\n\n";
                        } else {
                            description += list[i] + ".\n\n";
                        }
                    }
                }
            } catch (Exception e) {
                CommonApplication.logDebug("DetailsActivity", e.getMessage());
            }

            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return formatDescription((String[]) params);
        }

        @Override
        public void onPostExecute(Object o) {
            applyDescription((Void)o);
        }

        public void applyDescription(Void result) {
            super.onPostExecute(result);
            // Reads the field the worker rewrote; onPostExecute runs only after doInBackground has
            // returned, so the text is complete here.
            subText.setText(description);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar gets no menu items beyond the up
        // arrow.
        return true;
    }

    public void shareArticle() {

        // The download starts before the target list is built, so the file can be written while
        // the user is still choosing an app.
        thread = new Thread(imageRunnable);
        thread.start();

        List<String> packageNames = new ArrayList<>();
        final List<String> classNames = new ArrayList<>();

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");

        List<ResolveInfo> activityList = context.getPackageManager().queryIntentActivities(intent, 0);
        if (!activityList.isEmpty()) {
            System.out.println("Have package");
            for (final ResolveInfo resolveInfo : activityList) {
                // An entry is kept only when its class name equals the listed composer class, or
                // when its lowercased package or class name contains one of the listed fragments.
                // The first of these fragments is checked against the class name alone. Every
                // other entry reaches continue.
                if (!resolveInfo.activityInfo.name.equals("com.twitter.android.composer.ComposerActivity")
                        && !resolveInfo.activityInfo.name.toLowerCase().contains("com.facebook")
                        && !resolveInfo.activityInfo.packageName.toLowerCase().contains("com.instagram")
                        && !resolveInfo.activityInfo.name.toLowerCase().contains("com.instagram")
                        && !resolveInfo.activityInfo.packageName.toLowerCase().contains("android.gm")
                        && !resolveInfo.activityInfo.name.toLowerCase().contains("android.gm")
                        && !resolveInfo.activityInfo.packageName.toLowerCase().contains("com.whatsapp")
                        && !resolveInfo.activityInfo.name.toLowerCase().contains("com.whatsapp")) {
                    // Not a supported share target
                    continue;
                }

                // Both lists are appended together, so a position picked in the bottom sheet
                // indexes the same activity in each.
                packageNames.add(resolveInfo.activityInfo.packageName);
                classNames.add(resolveInfo.activityInfo.name);
            }
        }

        // Two or more matches open a bottom sheet to pick from, and a single match is shared to
        // directly. With no matches nothing happens beyond the download already started.
        if (packageNames.size() > 1) {

            AppListBottomSheet.show(this, packageNames, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    shareTo(packageNames.get(position), classNames.get(position));
                }
            });
        } else if (packageNames.size() == 1) {
           shareTo(packageNames.get(0), classNames.get(0));
        }
    }

    private void shareTo(final String packageName, final String className) {
        // These packages skip intents and use the SDK share dialog. It is shown only if canShow
        // reports that link content is supported; otherwise the tap has no effect.
        if (packageName.contains("com.facebook") || packageName.contains("com.facebook.katana")) {

            // Facebook link share dialog
            com.facebook.share.widget.ShareDialog shareDialog = new com.facebook.share.widget.ShareDialog(this);

            if (com.facebook.share.widget.ShareDialog.canShow(com.facebook.share.model.ShareLinkContent.class)) {
                com.facebook.share.model.ShareLinkContent content = new com.facebook.share.model.ShareLinkContent.Builder()
                        .setContentTitle(title)
                        .setContentDescription(description)
                        .setContentUrl(Uri.parse("http://studio.example"))
                        .setImageUrl(Uri.parse(app.getAppId() + imageUrl))
                        .build();
                shareDialog.show(content);
            }
        } else {
            if (packageName.contains("com.whatsapp")) {

                // Create the new Intent using the 'Send' action.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setComponent(new ComponentName(packageName, className));

                Uri attachmentUri;
                if (app.isNetworkAvailable()) {
                    // Same folder and file name that downloadImage writes, so the attachment is
                    // whatever the last download saved there.
                    File imageFile = new File(app.getStorageFile(context, "share").getPath(), "news101.jpg");

                    // FileProvider turns the private file into a content Uri. The authority string
                    // must match the provider declared for this package with the ".fileprovider"
                    // suffix.
                    attachmentUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", imageFile);
                } else {
                    // When offline the download thread skips downloading, so a bundled drawable
                    // resource Uri is attached instead.
                    attachmentUri = Uri.parse("android.resource://" + getPackageName() + "/drawable/" + "image_placeholder");
                }

                // Set the MIME type
                share.setAction(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                share.putExtra(Intent.EXTRA_TEXT, title + "\n" + description + "\n" + getResources().getString(R.string.shared_by) + " " + getResources().getString(R.string.app_name));
                share.putExtra(Intent.EXTRA_STREAM, attachmentUri);
                // Together with setComponent this pins the intent to the chosen activity instead
                // of showing the system chooser.
                share.setPackage(packageName);
                // Grants the receiving app temporary read access to the content Uri; without it
                // the target cannot open the file.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // The app starts once the download that shareArticle started has written the file.
                CommonApplication.startActivityAfter(this, thread, share);
            } else {
                // Create the new Intent using the 'Send' action.
                Intent share = new Intent();
                share.setComponent(new ComponentName(packageName, className));
                share.setAction(Intent.ACTION_SEND);
                share.setType("text/plain");
                // Text-only targets get the description plus an attribution line as the body, and
                // the title goes in the subject.
                share.putExtra(Intent.EXTRA_TEXT, description + "\n" + getResources().getString(R.string.shared_by) + " " + getResources().getString(R.string.app_name));
                share.putExtra(Intent.EXTRA_SUBJECT, title + "\n");
                share.setPackage(packageName);

                startActivity(share);
            }
        }
    }

    public void downloadImage(String url) {
        try {
            // Every download uses this one file name, so each share overwrites the previous image.
            File imageFile = new File(app.getStorageFile(context, "share").getPath(), "news101.jpg");

            File folder = app.getStorageFile(context, "share");

            folder.mkdirs();

            if (!imageFile.exists()) {
                imageFile.createNewFile();
            }
            URL imageUrl = new URL(url);

            // The whole image is buffered in memory first, so the output file is opened for
            // writing only after the read has fully succeeded.
            ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
            InputStream is = imageUrl.openStream();
            int count = 0;
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, and the loop stops on any value that is not above
            // zero.
            while ((count = is.read(buffer)) > 0) {
                imageBytes.write(buffer, 0, count);
            }
            is.close();

            FileOutputStream fos = new FileOutputStream(imageFile);
            imageBytes.writeTo(fos);
            fos.close();
            imageBytes.close();
        } catch (IOException e) {
            // Any IOException, whether from creating the file, connecting, reading or writing,
            // falls back to fetching the placeholder image into the same file.
            downloadPlaceholder();
        }
    }

    private void downloadPlaceholder() {
        try {
            File imageFile = new File(app.getStorageFile(context, "share").getPath(), "news101.jpg");

            File folder = app.getStorageFile(context, "share");

            folder.mkdirs();

            if (!imageFile.exists()) {
                imageFile.createNewFile();
            }

            // The fallback image is fetched from a fixed address rather than bundled, so it also
            // needs the network.
            URL imageUrl = new URL("http://guide.example/data/Logo/helper/image_placeholder.png");

            ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
            InputStream is = imageUrl.openStream();
            int count = 0;
            byte[] buffer = new byte[4096];
            while ((count = is.read(buffer)) > 0) {
                imageBytes.write(buffer, 0, count);
            }
            is.close();

            FileOutputStream fos = new FileOutputStream(imageFile);
            imageBytes.writeTo(fos);
            fos.close();
            imageBytes.close();
        } catch (IOException e) {
            // A second failure is only logged; no further fallback is tried.
            Log.e("shareShow", e.getMessage());
        }
    }
}
