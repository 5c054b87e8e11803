/*
 * Runs a job-related screen in one of four modes chosen by the "fragmentId" extra, and opens new
 * copies of itself to move between them. onCreate reads the extras and wires up the views, then
 * posts loadJobsTask, which builds the list adapter and calls loadContent to fill the screen for
 * the current mode. The list modes fill items either locally or from a server response; the two
 * form modes show the apply layout instead. In the form, tapping the CV field checks storage
 * permission and then pickFile, onActivityResult stores the chosen PDF, and the send button calls
 * submitJob. submitJob uploads the user ID, specialtyId, jobId and the CV bytes as a multipart
 * POST.
 */
package com.renvodor.common.ServicesActivity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renvodor.common.R;
import com.renvodor.common.Views.CardItemDecoration;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.app.VolleySingleton;
import com.renvodor.pharmacy.dialogs.ProgressDialogFragment;
import com.renvodor.common.font.FontLoader;
import com.renvodor.common.listener.DebouncedClickListener;
import com.renvodor.common.request.CachedJsonArrayRequest;
import com.renvodor.common.request.MultipartRequest;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mode 15 list items open mode 16 or 17, and mode 16 items open mode 18, each in a new instance of
 * this same activity carrying its own extras.
 */
public class JobActivity extends AppCompatActivity {

    /**
     * Application object, used for the base URL via getAppId, for network and login checks, and
     * for the language code added to URLs and name keys.
     */
    CommonApplication app;

    /**
     * Shown in onCreate and hidden by whichever loading path finishes: showMainCategories, either
     * request listener, or mode 18 directly.
     */
    View headerProgress;
    View rootView;
    TextView titleView;
    TextView emptyViewText;
    private GridLayoutManager layoutManager;
    /**
     * Each JobActivity keeps its own recycler, set in onCreate.
     */
    public RecyclerView recyclerView;
    /**
     * Created with no arguments, so it posts to the looper of the thread that builds the activity,
     * which is the main thread.
     */
    Handler handler = new Handler();
    /**
     * Set only inside loadJobsTask; showMainCategories and the list response call setItems on it,
     * so they must run after that task.
     */
    ServicesAdapter jobAdapter;

    /**
     * Kept as a field so both upload listeners can dismiss the dialog that submitJob showed.
     */
    ProgressDialogFragment loadingDialog;
    View applyJobLayout;
    Spinner specialtySpinner;
    TextInputLayout cvWrapper;
    EditText cvEditText;

    // cached response array
    JSONArray items = new JSONArray();

    public int selectedIndex = -1;
    /**
     * Lets the first onItemSelected call pass without logging; it is not reset when setupSpinner
     * runs again.
     */
    private boolean skipSelection = true;

    String title;
    /**
     * Defaults to 0 when the extra is missing, and 0 matches no case in loadContent, so nothing
     * loads and headerProgress stays visible.
     */
    private int fragmentId;
    String description;
    /**
     * In mode 18 this comes from the intent; in mode 17 each spinner selection overwrites it.
     * Either way it is sent as SpecialtyID.
     */
    String specialtyId;
    /**
     * Defaults to 0 when no "ID" extra is passed, as when mode 17 is opened from the category
     * list.
     */
    int jobId;

    /**
     * Only one of these two is used, chosen by API level: selectedUri from Lollipop on,
     * selectedFile on KitKat and below.
     */
    Uri selectedUri = null;
    File selectedFile;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The cast works only if the manifest declares CommonApplication as the application class;
        // otherwise it throws ClassCastException.
        app = (CommonApplication) getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job);

        Intent intent = getIntent();
        fragmentId = intent.getIntExtra("fragmentId", 0);
        jobId = intent.getIntExtra("ID", 0);
        title = intent.getStringExtra("Title");
        specialtyId = intent.getStringExtra("SpecialtyID");
        description = intent.getStringExtra("Desc");

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar title is blanked and the action-bar title hidden, so the title appears only
        // in titleView.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // The navigation arrow acts like the system back button, closing only this instance and
        // returning to the mode that opened it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        rootView = findViewById(R.id.root_view);

        titleView = findViewById(R.id.title);
        titleView.setText(title);

        headerProgress = findViewById(R.id.linlaHeaderProgress);
        headerProgress.setVisibility(View.VISIBLE);
        emptyViewText = findViewById(R.id.empty_view_text);
        emptyViewText.setText(R.string.Search_about_specific_product);

        recyclerView = findViewById(R.id.category_products_recycler);
        recyclerView.addItemDecoration(new CardItemDecoration(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // A span count of 1 makes the grid a single-column list.
        layoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(layoutManager);

        applyJobLayout = findViewById(R.id.apply_job_layout);

        // The adapter and the first load are deferred 200 ms. The recycler must be fully set up
        // above before this task runs, because it calls setAdapter on it.
        handler.postDelayed(loadJobsTask, 200);
    }

    private Runnable loadJobsTask = new Runnable() {
        @Override
        public void run() {

            // The adapter starts with an empty array; content is supplied later through setItems.
            jobAdapter = new ServicesAdapter(JobActivity.this, new JSONArray(), 1, new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    /* not used */
                }

                @Override
                public void onSafeClickWithData(View v, JSONObject data) {
                    Bundle args = new Bundle();
                    switch (fragmentId) {
                        // For example, tapping the "available jobs" entry, whose ID is 16, opens a
                        // new instance in mode 16 titled with its Name. The Submit CV entry opens
                        // mode 17 the same way. No "ID" extra is passed, so jobId there is 0.
                        case 15:
                            args.putInt("fragmentId", data.optInt("ID"));
                            args.putString("Title", data.optString("Name"));
                            Intent intent = new Intent(JobActivity.this, JobActivity.class);
                            intent.putExtras(args);
                            startActivity(intent);
                            break;
                        // The title key is "Name" followed by whatever getLanguageCode returns.
                        // ID, SpecialtyID and JobDesc become the new instance's jobId, specialtyId
                        // and description. Clicks in any other mode do nothing here.
                        case 16:
                            args.putInt("fragmentId", 18);
                            args.putString("Title", data.optString("Name" + CommonApplication.getLanguageCode(app)));
                            args.putInt("ID", data.optInt("ID"));
                            args.putString("SpecialtyID", data.optString("SpecialtyID"));
                            args.putString("Desc", data.optString("JobDesc"));

                            Intent jobIntent = new Intent(JobActivity.this, JobActivity.class);
                            jobIntent.putExtras(args);
                            startActivity(jobIntent);
                            break;
                    }
                }
            });
            recyclerView.setAdapter(jobAdapter);

            loadContent(false);
        }
    };

    // 15: main categories, 16: available jobs, 17: CV submission with specialty list, 18: job application form
    public void loadContent(boolean renewCache) {
        switch (fragmentId) {
            case 15:
                showMainCategories();
                break;
            case 16:
                requestJsonArray(renewCache, null, app.getAppId() + "restapi/getAvailableJobs/" + CommonApplication.getLanguageCode(app));
                break;
            case 17:
                // No particular job is chosen in mode 17, so the description block is hidden. The
                // form appears at once, and its spinner is filled later by setupSpinner when the
                // specialties arrive.
                JobActivity.this.findViewById(R.id.job_desc_layout).setVisibility(View.GONE);
                showApplyForm();
                requestJsonArray(renewCache, null, app.getAppId() + "restapi/getSpecialties/" + CommonApplication.getLanguageCode(app));
                break;
            case 18:
                // Mode 18 makes no request, so the progress view has to be hidden here.
                JobActivity.this.findViewById(R.id.category_buttons_layout).setVisibility(View.GONE);
                showApplyForm();
                headerProgress.setVisibility(View.GONE);
        }
    }

    /* Creates the main categories: available jobs and submit CV */
    public void showMainCategories() {
        try {
            JSONObject availableJobs = new JSONObject();
            availableJobs.put("Type", 0);
            availableJobs.put("ID", 16);
            availableJobs.put("Name", getString(R.string.available_jobs));
            availableJobs.put("NameEn", getString(R.string.available_jobs));
            availableJobs.put("PhotoType", 1);
            availableJobs.put("Photo", "ic_jobs_48dp_2dp");
            items.put(0, availableJobs);

            JSONObject submitCv = new JSONObject();
            submitCv.put("Type", 0);
            submitCv.put("ID", 17);
            submitCv.put("Name", getString(R.string.Submit_CV));
            submitCv.put("NameEn", getString(R.string.Submit_CV));
            submitCv.put("PhotoType", 1);
            submitCv.put("Photo", "ic_cv_48dp_2dp");
            items.put(1, submitCv);

            jobAdapter.setItems(items);
            jobAdapter.notifyDataSetChanged();
            headerProgress.setVisibility(View.GONE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both callers pass null for mapParams. On success the response replaces items: in mode 17 it
     * goes to the spinner, in other modes to the list. A null result leaves the current items as
     * they are.
     */
    public void requestJsonArray(boolean renewCache, Map<String, String> mapParams, String url) {

        CachedJsonArrayRequest<JSONArray> cachedRequest = new CachedJsonArrayRequest<JSONArray>(
                Request.Method.POST, mapParams, renewCache, app,
                url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray result) {
                        try {
                            // The progress view is hidden only when recyclerView is set; that is
                            // always true once onCreate has run.
                            if (recyclerView != null) {
                                if (result != null) {
                                    items = result;
                                    if (fragmentId == 17) {
                                        setupSpinner();
                                    } else {
                                        jobAdapter.setItems(items);
                                        jobAdapter.notifyDataSetChanged();
                                    }
                                }
                                headerProgress.setVisibility(View.GONE);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        volleyError.printStackTrace();
                        // Offline, a persistent Snackbar offers Retry. Online, the message appears
                        // only if nothing has been loaded yet, so a failed refresh of data already
                        // shown is silent. Retry reruns the whole mode through loadContent(false).
                        if (!app.isNetworkAvailable()) {
                            Snackbar
                                    .make(rootView, R.string.no_internet_connection, Snackbar.LENGTH_INDEFINITE)
                                    .setAction(R.string.Retry, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            loadContent(false);
                                        }
                                    })
                                    .show();
                        } else {
                            if (items.length() == 0) {
                                Snackbar
                                        .make(rootView, R.string.not_available_right_now, Snackbar.LENGTH_INDEFINITE)
                                        .setAction(R.string.Retry, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                loadContent(false);
                                            }
                                        })
                                        .show();
                            }
                        }

                        headerProgress.setVisibility(View.GONE);
                    }
                }
        );

        VolleySingleton.getInstance(app).addToRequestQueue(cachedRequest);

    }

    /**
     * Hides the list and shows the apply form, then wires the CV field and the send button. In
     * mode 17 description is null, but its block is already hidden.
     */
    public void showApplyForm() {
        applyJobLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        TextView jobDescTextView = findViewById(R.id.job_desc_subtitle);
        jobDescTextView.setText(description);

        Button sendRequestButton = findViewById(R.id.send_request);

        specialtySpinner = findViewById(R.id.category_sort_spinner);

        cvWrapper = findViewById(R.id.cv_wrapper);
        cvWrapper.setTypeface(FontLoader.getLocalizedTypeface(app, "Regular"));
        cvEditText = findViewById(R.id.cv_et);

        // The first tap on API 23+ without permission only requests it; the picker then opens from
        // onRequestPermissionsResult.
        cvEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // request and check for permission before picking the file
                if (checkStoragePermission()) pickFile();
            }
        });

        sendRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: network, login, form validation, then a picked file for
                // the device's API level. Failing the last check sends nothing and shows no
                // message.
                if (!app.isNetworkAvailable()) {
                    Toast.makeText(app, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!CommonApplication.isUserHashValid(app)) {
                    Toast.makeText(app, R.string.please_login_before_you_can_use_this_feature, Toast.LENGTH_LONG).show();
                    return;
                }
                if (validateForm()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && selectedUri != null) {
                        submitJob(false, null, app.getAppId() + "restapi/setJob");
                    } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT && selectedFile != null) {
                        submitJob(false, null, app.getAppId() + "restapi/setJob");
                    }

                }
            }
        });
    }

    /**
     * The required field is the CV name field, which gets text only after onActivityResult accepts
     * a PDF. So a successful validation means a file name was shown.
     */
    private boolean validateForm() {
        String requiredField = getString(R.string.Required_field);
        return CommonApplication.validateInput(cvWrapper, requiredField);
    }

    private void setupSpinner() {

        // Each item view must carry the specialty ID as a String tag under key R.string.ID;
        // onItemSelected reads it back with a cast.
        specialtySpinner.setAdapter(new SortSpinnerAdapter(this, 0, items));

        // Clearing the listener first means that swapping the adapter does not trigger the old
        // listener.
        specialtySpinner.setOnItemSelectedListener(null);
        specialtySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapter, final View v, int position, long id) {
                // Runs on every selection, including the first call that skipSelection holds back
                // from logging, so specialtyId always follows what the spinner shows.
                specialtyId = (String) v.getTag(R.string.ID);

                if (skipSelection) {
                    skipSelection = false;
                } else {
                    timber.log.Timber.d("Selected pos: %d", position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                timber.log.Timber.d("OnNothingSelected - no change");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 1234 is the request code pickFile uses. A cancelled pick returns a result other than
            // RESULT_OK and changes nothing.
            case 1234:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Log.i("setting", "Uri: " + uri.toString());
                        // Only PDFs (by their type, or ".pdf" in the URI's text) are accepted. A rejected pick
                        // clears selectedUri and shows the file-type dialog.
                        if ("application/pdf".equals(getContentResolver().getType(uri)) || uri.toString().contains(".pdf")) {
                            selectedUri = uri;
                            // The display name comes from OpenableColumns.DISPLAY_NAME, so the
                            // field shows the provider's file name rather than the URI. The cursor
                            // is closed in finally even if reading it throws.
                            Cursor cursor = getContentResolver()
                                    .query(uri, null, null, null, null, null);

                            try {
                                if (cursor != null && cursor.moveToFirst()) {

                                    String fileName = cursor
                                            .getString(cursor
                                                    .getColumnIndex(OpenableColumns.DISPLAY_NAME));

                                    cvEditText.setText(fileName);
                                }
                            } finally {
                                if (cursor != null) cursor.close();
                            }

                        } else {
                            selectedUri = null;
                            new MaterialDialog.Builder(this)
                                    .title(R.string.error_file_type_title)
                                    .content(R.string.error_file_type_Desc)
                                    .positiveText(R.string.Ok)
                                    .show();
                        }
                    } else {
                        // Below Lollipop, the afilechooser FileUtils helper turns the URI into a
                        // file path. If the path is null or not local, the pick is ignored without
                        // a message. If its type is rejected, any earlier selectedFile is kept.
                        String realFilePath = com.ipaulpro.afilechooser.utils.FileUtils.getPath(this, uri);

                        if (realFilePath != null && com.ipaulpro.afilechooser.utils.FileUtils.isLocal(realFilePath)) {
                            Log.i("setting", "selected File:" + realFilePath);
                            // The check is a substring match, so a path with ".pdf" anywhere in it
                            // is accepted.
                            if (realFilePath.contains(".pdf")) {
                                selectedFile = new File(realFilePath);
                                cvEditText.setText(selectedFile.getName());
                            } else {
                                new MaterialDialog.Builder(this)
                                        .title(R.string.error_file_type_title)
                                        .content(R.string.error_file_type_Desc)
                                        .positiveText(R.string.Ok)
                                        .show();
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * The whole content is read into memory in 1024-byte chunks until read returns -1; the stream
     * is closed after.
     */
    public byte[] readUriBytes(Uri uri) throws IOException {
        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {

            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int len = 0;
            // A 2,500-byte file could arrive as 1024, 1024 and 452 bytes before -1. Only len bytes
            // of each chunk are copied, so leftover bytes in buffer are never written.
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            return byteBuffer.toByteArray();
        }
    }

    /**
     * Used by getFileParts below Lollipop. The array is sized from file.length cast to int and
     * filled by one read call. A missing file is logged and returns that zero-filled array; other
     * IOExceptions go to the caller.
     */
    public byte[] readFileBytes(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];

        BufferedInputStream buf = null;
        try {
            //convert file into array of bytes
            buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    public void submitJob(boolean renewCache, Map<String, String> mapParams, String url) {

        // The loading dialog is shown before the request is queued. It is dismissed in the
        // response listener, also when the body is not JSON, and in the error listener.
        loadingDialog = new ProgressDialogFragment();
        // The fragment tag is a fixed string, and this reference is overwritten on each send.
        loadingDialog.show(getSupportFragmentManager(), "job_submit_tag");

        MultipartRequest multipartRequest = new MultipartRequest(
                Request.Method.POST,
                url,
                new Response.Listener<NetworkResponse>() {

                    @Override
                    public void onResponse(NetworkResponse response) {
                        // The body is decoded with the platform default charset and logged before
                        // parsing.
                        String resStr = new String(response.data);
                        CommonApplication.logDebug("JobActivity", resStr);
                        try {
                            JSONObject jsonObject = new JSONObject(resStr);

                            if (loadingDialog != null) loadingDialog.dismiss();

                            // A state of 1 counts as success: the form is cleared and the dialog's
                            // OK finishes this screen. Any other state shows the error dialog and
                            // keeps the chosen file, so the user can send again.
                            if (jsonObject.optInt("state") == 1) {
                                selectedFile = null;
                                cvEditText.setText("");

                                new MaterialDialog.Builder(JobActivity.this)
                                        .title(R.string.success_dialog_title)
                                        .content(R.string.success_dialog_desc)
                                        .positiveText(R.string.Ok)
                                        .callback(new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onPositive(MaterialDialog dialog) {
                                                JobActivity.this.finish();
                                            }
                                        })
                                        .show();
                            } else {
                                new MaterialDialog.Builder(JobActivity.this)
                                        .title(R.string.error_dialog_title)
                                        .content(R.string.error_dialog_desc)
                                        .positiveText(R.string.Ok)
                                        .show();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (loadingDialog != null) loadingDialog.dismiss();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        if (loadingDialog != null) loadingDialog.dismiss();
                        new MaterialDialog.Builder(JobActivity.this)
                                .title(R.string.error_dialog_title)
                                .content(R.string.error_dialog_desc)
                                .positiveText(R.string.Ok)
                                .show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // UserID is parsed from the stored user-info JSON. If that string is not valid
                // JSON, the exception fires before any put, and the map goes out with none of the
                // three fields.
                Map<String, String> params = new HashMap<>();
                try {
                    JSONObject userInfo = new JSONObject(CommonApplication.getUserInfo());
                    params.put("UserID", userInfo.optString("UserID"));
                    params.put("SpecialtyID", specialtyId);
                    params.put("JobID", String.valueOf(jobId));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                return params;
            }

            @Override
            protected Map<String, MultipartRequest.FilePart> getFileParts() {
                Map<String, MultipartRequest.FilePart> fileUploads = new HashMap<>();

                // If reading fails, cvBytes stays this zero-length array, and the part is still
                // added with an empty body.
                byte[] cvBytes = new byte[0];

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        cvBytes = readUriBytes(selectedUri);
                    } else {
                        cvBytes = readFileBytes(selectedFile);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                // The part is always named cv.pdf with the PDF MIME type looked up from the "pdf"
                // extension, whatever the picked file was called.
                String contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf");
                fileUploads.put("cv", new MultipartRequest.FilePart("cv.pdf", cvBytes, contentType));

                return fileUploads;
            }
        };

        // Using Volley's DefaultRetryPolicy: an initial timeout of 3,600,000 ms (one hour), 2
        // retries, and a backoff multiplier of 1, so each retry keeps the same timeout.
        multipartRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                3600000,
                2,
                1f
        ));
        VolleySingleton.getInstance(app).addToRequestQueue(multipartRequest);

    }

    private void pickFile() {

        // The afilechooser helper supplies a GET_CONTENT intent, and the type is narrowed to the
        // PDF MIME type. Wrapping it in a chooser lets the user pick the app that serves the file.
        Intent fileSelectionIntent = com.ipaulpro.afilechooser.utils.FileUtils.createGetContentIntent();
        fileSelectionIntent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf"));

        startActivityForResult(Intent.createChooser(fileSelectionIntent, "Select a file"), 1234);
    }

    private boolean checkStoragePermission() {
        boolean isGranted;
        // From API 23 the permission is checked at run time. If it is missing, the request is sent
        // with code 1 and false is returned, so the caller does not open the picker yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("JobActivity", "Permission is granted");
                isGranted = true;
            } else {
                Log.v("JobActivity", "Permission is revoked");
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                isGranted = false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("JobActivity", "Permission is granted");
            isGranted = true;
        }
        return isGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String
            permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // requestCode is not checked, so any granted result opens the picker.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v("JobActivity", "Permission: " + permissions[0] + "was " + grantResults[0]);
            pickFile();
        }

    }
}
