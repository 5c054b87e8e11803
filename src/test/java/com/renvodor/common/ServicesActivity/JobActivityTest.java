/*
 * Tests JobActivity across the screens chosen by its fragmentId extra: a jobs home, a job list, a
 * job's detail with the application form, and the CV form with its specialty spinner. open() taps
 * a row of category_products_recycler and returns the intent it started, and start() builds the
 * next screen from it, so the tests follow the app's own navigation. Documents is a
 * ContentProvider registered in setUp. pick() grants storage when the form asks, takes the chooser
 * the form started and returns a content URI for document 42, a PDF, or 43, a PNG. The tests cover
 * a successful application, the specialty list, the refusal paths and a failed upload.
 */
package com.renvodor.common.ServicesActivity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renvodor.TestSupport;
import com.renvodor.common.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs home, available jobs, the CV form with its specialties, and sending a CV. */
@RunWith(RobolectricTestRunner.class)
public class JobActivityTest {

    /** The documents a user picks from: 42 is a PDF, 43 an image. */
    public static class Documents extends ContentProvider {
        /**
         * pick() builds its content URIs with this authority, so the form's queries reach this
         * provider.
         */
        static final String AUTHORITY = "com.renvodor.test.documents";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Only a last segment of "42" is reported as a PDF; any other id reads as image/png,
            // which the form is expected to refuse.
            return uri.getLastPathSegment().equals("42") ? "application/pdf" : "image/png";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A single DISPLAY_NAME row; the form shows this name in cv_et, as the first test
            // checks.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment().equals("42") ? "omar-cv.pdf" : "photo.png"});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                // Each call writes a new temporary file with a PDF header and returns it
                // read-only, so both documents have the same bytes and differ only in their type
                // and name.
                File file = File.createTempFile("doc", ".bin");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write("%PDF-1.4 a CV".getBytes());
                }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                // openFile may only throw FileNotFoundException, so other I/O errors are wrapped
                // in one.
                throw new FileNotFoundException(e.getMessage());
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitServer();
        // Registers the provider before each test so that content URIs with AUTHORITY resolve
        // during the test.
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
    }

    private static JobActivity start(Intent intent) {
        return Robolectric.buildActivity(JobActivity.class, intent).setup().get();
    }

    private static Intent open(Activity activity, int position) throws Exception {
        RecyclerView list = activity.findViewById(R.id.category_products_recycler);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the
        // helper waits until the list has more children than the position.
        TestSupport.idleUntil(() -> list.getChildCount() > position);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps the CV field, grants storage access when asked, and picks that document. */
    private static void pick(JobActivity form, String document) {
        form.findViewById(R.id.cv_et).performClick();
        // The form asks for storage before opening any picker; granting through the callback is
        // what lets it start the chooser.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(form).getLastRequestedPermission().requestedPermissions[0]);
        form.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The chooser wraps an ACTION_GET_CONTENT intent limited to application/pdf; receiveResult
        // returns the chosen URI, keyed by the chooser intent, as the system picker would.
        Intent chooser = shadowOf(form).getNextStartedActivityForResult().intent;
        Intent getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertEquals("application/pdf", getContent.getType());
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + Documents.AUTHORITY + "/document/" + document)));
    }

    private static void send(JobActivity form) {
        TestSupport.click(form.findViewById(R.id.send_request));
    }

    @Test
    public void aSignedInUserAppliesForAJobWithAPdf() throws Exception {
        TestSupport.signInOmar();
        JobActivity home = start(new Intent().putExtra("fragmentId", 15).putExtra("Title", "Jobs"));
        Intent jobs = open(home, 0);
        // Each tap's intent carries the fragmentId of the next screen, checked before that screen
        // is built.
        assertEquals(16, jobs.getIntExtra("fragmentId", 0));
        Intent job = open(start(jobs), 0);
        assertEquals(18, job.getIntExtra("fragmentId", 0));

        JobActivity form = start(job);
        // Advancing the clock by one second lets the job detail load before its text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Licensed pharmacist for Central Pharmacy. Two years of experience.",
                ((TextView) form.findViewById(R.id.job_desc_subtitle)).getText().toString());
        assertEquals(View.GONE, form.findViewById(R.id.category_buttons_layout).getVisibility());
        pick(form, "42");
        assertEquals("omar-cv.pdf", ((TextView) form.findViewById(R.id.cv_et)).getText().toString());

        send(form);
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()
                        .equals(form.getString(R.string.success_dialog_title)));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Tapping the success dialog's positive button finishes the form.
        assertTrue(form.isFinishing());
    }

    @Test
    public void theCvFormListsTheSpecialties() throws Exception {
        JobActivity home = start(new Intent().putExtra("fragmentId", 15).putExtra("Title", "Jobs"));
        Intent cv = open(home, 1);
        assertEquals(17, cv.getIntExtra("fragmentId", 0));
        JobActivity form = start(cv);
        Spinner specialties = form.findViewById(R.id.category_sort_spinner);
        // Both the adapter and specialtyId must be set; the form selects the first specialty, so
        // its id is "1" among four entries.
        TestSupport.idleUntil(() -> specialties.getAdapter() != null && form.specialtyId != null);
        assertEquals(4, specialties.getAdapter().getCount());
        assertEquals("1", form.specialtyId);
        assertEquals(View.GONE, form.findViewById(R.id.job_desc_layout).getVisibility());
    }

    @Test
    public void offlineAGuestAMissingFileOrAFileThatIsNoPdfIsRefused() throws Exception {
        // The form is opened directly with its extras, without going through the lists.
        JobActivity form = start(new Intent().putExtra("fragmentId", 18).putExtra("ID", 801).putExtra("SpecialtyID", "1"));
        // The refusals are checked in order: offline, then signed out, then no CV picked; each
        // step removes the cause of the previous refusal.
        TestSupport.setOnline(false);
        send(form);
        assertEquals(form.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());

        TestSupport.setOnline(true);
        send(form);
        assertEquals(form.getString(R.string.please_login_before_you_can_use_this_feature),
                ShadowToast.getTextOfLatestToast());

        TestSupport.signInOmar();
        send(form);
        TextInputLayout cv = form.findViewById(R.id.cv_wrapper);
        // A missing CV is reported on the TextInputLayout wrapper, not with a toast.
        assertEquals(form.getString(R.string.Required_field), cv.getError().toString());

        // The PNG gets the file-type error dialog, selectedUri stays null and no submit fragment
        // is added.
        pick(form, "43");
        MaterialDialog wrongType = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(form.getString(R.string.error_file_type_title), wrongType.getTitleView().getText().toString());
        assertNull(form.selectedUri);
        assertNull(form.getSupportFragmentManager().findFragmentByTag("job_submit_tag"));
    }

    @Test
    public void aFailedUploadClosesTheProgressAndSaysSo() throws Exception {
        TestSupport.signInOmar();
        JobActivity form = start(new Intent().putExtra("fragmentId", 18).putExtra("ID", 801).putExtra("SpecialtyID", "1"));
        // Lets the form finish loading before the document is picked.
        TestSupport.idleFor(300);
        pick(form, "42");
        // The server is cut off only after the pick, so loading and picking work and only the
        // upload fails.
        TestSupport.serverUnreachable();
        send(form);
        // Waits for any titled MaterialDialog, then checks that it is the error dialog and that
        // the progress fragment tagged job_submit_tag has been removed.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().length() > 0);
        assertEquals(form.getString(R.string.error_dialog_title),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        assertNull(form.getSupportFragmentManager().findFragmentByTag("job_submit_tag"));
    }
}
