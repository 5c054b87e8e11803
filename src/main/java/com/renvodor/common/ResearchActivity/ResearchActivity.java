/*
 * Shows a list of research entries loaded from the server and lets the user download, pause or
 * open each file. onCreate reads the intent extras, builds the toolbar and picks a list or grid
 * layout, then posts initRunnable. That runnable creates the adapter and loads the list once
 * storage permission is held; otherwise the permission callback loads it. Clicks on file rows are
 * routed by item status to DownloadService. The service's local broadcasts, received only between
 * onResume and onPause, update the shared items list and patch any on-screen row directly instead
 * of rebinding the adapter.
 */
package com.renvodor.common.ResearchActivity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renvodor.common.R;
import com.renvodor.common.ResearchActivity.service.DownloadService;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.app.VolleySingleton;
import com.renvodor.common.font.FontLoader;
import com.renvodor.common.request.ResearchListRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The adapter forwards file-row button clicks here through this listener.
 */
public class ResearchActivity extends AppCompatActivity implements FileViewHolder.ItemClickListener<ResearchItem>  {

    private Context appContext;
    private CommonApplication app;
    private ResearchAdapter adapter;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private ActionBar actionBar;
    private Handler handler;
    private DownloadReceiver receiver;
    /**
     * Read from the intent extras; loadResearches selects a URL only when this is 9.
     */
    public int fragmentId;

    /**
     * Kept so the same extras can be forwarded to DownloadService with every download start.
     */
    Bundle extras;
    TextView titleView;
    TextView emptyView;
    TextView titleHeaderView;
    LinearLayout progressLayout;
    public LinearLayout headerLayout;
    /**
     * After the first response this is the same list object the adapter holds, so the receiver's
     * changes to an item show up when its row is rebound. While it is empty, the receiver ignores
     * broadcasts.
     */
    List<ResearchItem> items = new ArrayList<>();

    /**
     * openFile looks for a downloaded file named name.extension inside this external-storage
     * folder.
     */
    private final File downloadDir = new File(Environment.getExternalStorageDirectory(), "Download");


    /**
     * Posted from onCreate with a 200 ms delay. It gives the RecyclerView an empty adapter before
     * any data exists, so setItems and the receiver always have an adapter to work with.
     */
    private Runnable initRunnable = new Runnable() {
        @Override
        public void run() {

            adapter = new ResearchAdapter(appContext, new ArrayList<ResearchItem>(),ResearchActivity.this);
            adapter.setOnItemClickListener(ResearchActivity.this);
            recyclerView.setAdapter(adapter);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            // When permission is missing, checkStoragePermission requests it and returns false;
            // the load then happens in onRequestPermissionsResult instead.
            if(checkStoragePermission())
            loadResearches();

        }
    };

    String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The cast requires the app's Application class to be CommonApplication; any other class
        // throws ClassCastException here.
        appContext = getApplicationContext();
        app = (CommonApplication) appContext;

        // Created on the main thread, so initRunnable runs on the UI thread and may touch views.
        handler = new Handler();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recycle_all);
        getWindow().setWindowAnimations(R.style.dialogFragmentAnimation);


        extras = getIntent().getExtras();
        // getExtras() must be non-null. A missing "fragmentId" yields 0, which loadResearches does
        // not match.
        fragmentId = getIntent().getExtras().getInt("fragmentId");
        title = getIntent().getExtras().getString("Title");

        recyclerView = (RecyclerView) findViewById(R.id.browser_sub_list_view);
        headerLayout=(LinearLayout)findViewById(R.id.header);
        titleHeaderView=(TextView) findViewById(R.id.titleHeader);
        emptyView=(TextView)findViewById(R.id.empty_view_text);



        setupToolbar();

        titleHeaderView.setTypeface(FontLoader.loadFromAssets(appContext, "NotoKufiArabic-Bold"));
        titleHeaderView.setText(title);

        emptyView.setTypeface(FontLoader.loadFromAssets(appContext, "NotoKufiArabic-Regular"));
        progressLayout = (LinearLayout) findViewById(R.id.linlaHeaderProgress);
        // Stays visible until the response or the error callback hides it.
        progressLayout.setVisibility(View.VISIBLE);

        // Columns depend on device shape: 2 for a phone in landscape or a tablet in portrait, 3
        // for a tablet in landscape, otherwise one vertical list. StaggeredGridLayoutManager is
        // not a LinearLayoutManager, so for grids isPositionVisible falls back to checking for a
        // bound holder.
        if(app.isPhoneLandscape() || app.isTabletPortrait()){
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, android.support.v7.widget.StaggeredGridLayoutManager.VERTICAL));
        }else if(app.isTabletLandscape()){
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, android.support.v7.widget.StaggeredGridLayoutManager.VERTICAL));
        }else {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
            handler.postDelayed(initRunnable, 200);

    }
    /**
     * Clears and hides the toolbar's own title so that only the inflated custom view shows the
     * title, in the bold typeface.
     */
    public void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the framework's back handling directly, bypassing this class's
                // onBackPressed override.
                ResearchActivity.super.onBackPressed();

            }


        });

        View v = LayoutInflater.from(this).inflate(R.layout.title_action_bar_view_normal, null);
        titleView = (TextView) v.findViewById(R.id.title);
        titleView.setTypeface(FontLoader.loadFromAssets(appContext, "NotoKufiArabic-Bold"));
        titleView.setText(title);
        getSupportActionBar().setCustomView(v);



    }

    /**
     * Back simply finishes the activity.
     */
    @Override
    public void onBackPressed() {

        finish();

    }

    /**
     * Builds the URL by appending the endpoint to the app id prefix. It then queues a GET on the
     * shared Volley queue, whose callbacks are delivered on the main thread. Only fragmentId 9
     * sets a URL and the empty-view text; any other value leaves url as "".
     */
    public void loadResearches() {

            // Hidden while loading, so a previous empty or offline message does not linger.
            emptyView.setVisibility(View.GONE);
            String url = "";

            switch (fragmentId){
                case 9:
                    emptyView.setText(R.string.no_research_right_now);
                    url = app.getAppId() + "restapi/getResearches";
                    break;
            }

            Log.i("ResearchActivity", url);
            ResearchListRequest request = new ResearchListRequest<List<ResearchItem>>(
                    Request.Method.GET,
                    null,
                    true,
                    app,
                    url,

                    new Response.Listener<List<ResearchItem>>() {
                        @Override
                        public void onResponse(List<ResearchItem> response) {
                            try{
                                // A null response leaves the current list untouched but still
                                // hides the spinner. An empty list shows the empty view with the
                                // text set before the request.
                                if (adapter != null) {
                                    if (response != null) {
                                        if (response.size() != 0) {
                                            emptyView.setVisibility(View.GONE);
                                        } else {
                                            emptyView.setVisibility(View.VISIBLE);
                                        }
                                        // items and the adapter now share one list, which the
                                        // receiver indexes by broadcast position.
                                        items = response;
                                        adapter.setItems(response);
                                        adapter.notifyDataSetChanged();
                                    }
                                    progressLayout.setVisibility(View.GONE);
                                }
                            }catch (Exception e)
                            {
                                CommonApplication.logDebug("ResearchActivity",e.getMessage());
                            }

                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The no-internet text replaces the empty text only when the device is
                            // offline and nothing has loaded yet. On any other error, existing
                            // rows and text are kept and only the spinner is hidden.
                            if (!app.isNetworkAvailable() && items.size() == 0) {
                                emptyView.setText(R.string.no_internet_connection);
                                emptyView.setVisibility(View.VISIBLE);
                            }
                            progressLayout.setVisibility(View.GONE);
                        }
                    }
            );
            VolleySingleton.getInstance(app).addToRequestQueue(request);

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Removes a still-pending initRunnable so that it cannot run against a destroyed activity.
        cleanup();
    }

    public void cleanup()
    {
        handler.removeCallbacks(initRunnable);
        handler=null;
        System.gc();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause: broadcasts sent while paused are not received, so those status
        // changes never reach items.
        registerReceiver();
    }

    @Override
    protected void onPause() {
        unregisterReceiver();
        super.onPause();
        // Applies fade animations to the transition that accompanies the pause.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

    }


    /**
     * Status 3 or 1 pauses by URL, and 6 opens the local file. Every other status, for example 0,
     * 4 or 5, starts a download. The download start carries the position so that the service's
     * broadcasts can find the row again.
     */
    @Override
    public void onItemClick(View view, int position, ResearchItem item) {
        if (item.getStatus() == 3 || item.getStatus() == 1)
            pauseDownload(item.getUrl());
        else if (item.getStatus() == 6)
            openFile(item);
        else
            downloadItem(position, item.getUrl(), item);

    }

    // Receiver
    private void registerReceiver() {
        // A new receiver is created on each resume; unregisterReceiver removes the latest one.
        receiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renvodor.common:action_download_broad_cast");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    private void unregisterReceiver() {
        if (receiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Each broadcast carries a row position and a serialized item snapshot. The receiver copies
     * the status and, for some statuses, the progress and size into items.get(position). It then
     * updates that row's views only if the row is on screen; off-screen rows pick up the stored
     * values when the adapter rebinds them.
     */
    class DownloadReceiver extends BroadcastReceiver {

        Context context ;

        @Override
        public void onReceive(Context aContext, Intent intent) {
            context= aContext;
            String action = intent.getAction();
            if (action != null && action.equals("com.renvodor.common:action_download_broad_cast")) {
                // -1 marks a missing position extra, and such broadcasts are dropped.
                int position = intent.getIntExtra("extra_position", -1);
                ResearchItem info = (ResearchItem) intent.getSerializableExtra("extra_app_info");
                if (info != null && position != -1 && items.size() != 0) {
                    // The position must still index the current list; it is the one passed to
                    // startDownload when the click happened.
                    ResearchItem item = items.get(position);
                    switch (info.getStatus()) {
                        case 0:
                            item.setStatus(0);
                            item.setProgress(info.getProgress());
                            item.setDownloadedSize(info.getDownloadedSize());
                            // Off-screen rows are skipped here. The item already holds the new
                            // values, so bindFileViewHolder shows them later.
                            if (isPositionVisible(position)) {

                                FileViewHolder holder = getViewHolder(position);
                                holder.statusView.setText(CommonApplication.getStatusText(context,item.getStatus()));
                                holder.downloadButton.setText(CommonApplication.getActionText(context,item.getStatus()));
                                holder.progressBar.setProgress(item.getProgress());
                                holder.sizeView.setText(item.getDownloadedSize());
                            }
                            break;
                        // Statuses 1 and 4 change only the status and button labels; progress and
                        // size are left as they were.
                        case 1:
                            item.setStatus(1);
                            if (isPositionVisible(position)) {
                                FileViewHolder holder = getViewHolder(position);
                                holder.statusView.setText(CommonApplication.getStatusText(context, item.getStatus()));
                                holder.downloadButton.setText(CommonApplication.getActionText(context, item.getStatus()));
                            }
                            break;
                        case 3:

                            item.setStatus(3);
                            item.setProgress(info.getProgress());
                            item.setDownloadedSize(info.getDownloadedSize());

                            if (isPositionVisible(position)) {
                                FileViewHolder holder = getViewHolder(position);
                                holder.sizeView.setText(item.getDownloadedSize());
                                holder.progressBar.setProgress(item.getProgress());
                                holder.statusView.setText(CommonApplication.getStatusText(context, item.getStatus()));
                                holder.downloadButton.setText(CommonApplication.getActionText(context, item.getStatus()));
                            }
                            break;
                        case 4:
                            item.setStatus(4);
                            if (isPositionVisible(position)) {
                                FileViewHolder holder = getViewHolder(position);
                                holder.statusView.setText(CommonApplication.getStatusText(context, item.getStatus()));
                                holder.downloadButton.setText(CommonApplication.getActionText(context, item.getStatus()));
                            }
                            break;
                        // Status 5 clears the stored size to "" in both the item and the row.
                        case 5:

                            item.setStatus(5);
                            item.setDownloadedSize("");

                            if (isPositionVisible(position)) {
                                FileViewHolder holder = getViewHolder(position);
                                holder.statusView.setText(CommonApplication.getStatusText(context, item.getStatus()));
                                holder.sizeView.setText("");
                                holder.downloadButton.setText(CommonApplication.getActionText(context, item.getStatus()));
                            }
                            break;

                        // Status 6 stores the reported progress in the item but forces the visible
                        // bar to 100. Statuses with no case, such as 2, change nothing.
                        case 6:

                            item.setStatus(6);

                            item.setProgress(info.getProgress());
                            item.setDownloadedSize(info.getDownloadedSize());
                            if (isPositionVisible(position)) {
                                FileViewHolder holder = getViewHolder(position);
                                holder.statusView.setText(CommonApplication.getStatusText(context, item.getStatus()));
                                holder.downloadButton.setText(CommonApplication.getActionText(context, item.getStatus()));
                                holder.sizeView.setText(item.getDownloadedSize());
                                holder.progressBar.setProgress(100);
                            }
                            break;
                    }
                }
            }
        }

    }


    // Actions
    private void downloadItem(int position, String url, ResearchItem item) {
        // Started with the application context; the position and extras travel with the request.
        DownloadService.startDownload(appContext, position, url, item, extras);
    }

    private void pauseDownload(String url) {
        // The pause request is identified by URL alone, not by position.
        DownloadService.pauseDownload(this, url);
    }

    private void openFile(ResearchItem item) {

        try {
            // Example: name "report" and extension "pdf" give Download/report.pdf under external
            // storage. The MIME type is looked up from the extension alone.
            Uri path = Uri.fromFile(new File(downloadDir, item.getName() + "." + item.getExtension()));
             String mimeType =  MimeTypeMap.getSingleton().getMimeTypeFromExtension(item.getExtension());
            CommonApplication.logDebug("ResearchActivity",mimeType);
            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setDataAndType(path,mimeType);


            startActivity(intent);

        } catch (ActivityNotFoundException anfe) {
            // No installed app handles this type; the user gets a toast. Any other exception is
            // only logged.
            Toast.makeText(appContext, R.string.you_dont_have_the_right_app_to_open_this_type_of_file, Toast.LENGTH_LONG).show();
            Log.e("ResearchActivity", anfe.getMessage());
        }catch (Exception e){
            Log.e("ResearchActivity", e.getMessage());
        }
    }

    // Utils
    private FileViewHolder getViewHolder(int position) {
        // Returns null when no holder is laid out at that position.
        return (FileViewHolder) recyclerView.findViewHolderForLayoutPosition(position);
    }

    /**
     * For a linear list the check is the visible range; for example, with first 2 and last 6,
     * position 4 is visible and position 7 is not.
     */
    private boolean isPositionVisible(int position) {
        if (!(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            // Grid layouts: treat the row as visible when a holder is bound to it
            return getViewHolder(position) != null;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        return first <= position && position <= last;
    }



      /**
     * Check if the app have the necessary permissions for storage.
     *
     * @return true if permissions are already granted, otherwise return false
     * after requesting for permissions.
     */
    public boolean checkStoragePermission() {
        // Below API 23 the permission is granted at install time, so the method returns true
        // without asking. On API 23 and later a missing grant triggers a request with code 1 and
        // returns false, and the answer arrives in onRequestPermissionsResult.
        boolean isPermissionAvailable = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("ResearchActivity", "Permission is granted");
                isPermissionAvailable = true;
            } else {

                Log.v("ResearchActivity", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        } else {
            Log.v("ResearchActivity", "Permission is granted");
            isPermissionAvailable = true;
        }
        return isPermissionAvailable;
    }

     @Override
     public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         // Only the first result is checked. Either answer runs the load that the init runnable
         // skipped, since listing needs no storage access.
         if (grantResults.length > 0 && grantResults[0 /* perm request index */] == PackageManager.PERMISSION_GRANTED) {
             Log.v("ResearchActivity", "Permission: " + permissions[0] + "was " + grantResults[0 /* first perm request index */]);
         }
         loadResearches();
     }
}
