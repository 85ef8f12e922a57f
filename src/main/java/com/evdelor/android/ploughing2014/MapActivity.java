/*
 * Shows a show-ground map in a zoomable image view, switching between a wide map (level 1) and a
 * detailed map (level 2) as the user zooms, at either low or high resolution. When started with a
 * stand id, it looks the stand up, fills an info panel and, if the stand has a zone, zooms onto
 * that zone's rectangle after a short delay. Bitmaps are decoded into four shared fields by
 * setupMap or by the background LongOperation task, and they are recycled on destroy or low
 * memory. A dialog can also switch resolution or hand a map image to the system download manager
 * after a storage permission check.
 */
package com.evdelor.android.ploughing2014;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class MapActivity extends Activity {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores any result
     * that does not carry it.
     */
    private static final int REQUEST=112;

    /**
     * Zoomable view that also holds the zone rectangles (theZones) and the zone to focus (myZone)
     * that this activity sets.
     */
    private TouchImageView2 myImageView;
    /**
     * Decoded map bitmaps: icon1/icon2 are levels 1 and 2 at low resolution, and the H fields are
     * the same levels at high resolution; a null field means not yet decoded or already recycled.
     */
    private Bitmap icon1;
    private Bitmap icon2;
    private Bitmap icon1H;
    private Bitmap icon2H;

    /**
     * Selects both the bitmap set and the zone rectangle table; it comes from the "isHiRes" extra
     * and is changed by the map dialog.
     */
    private boolean isHiRes;
    
    private Stand thisStand;
    private Tracker mTracker;
    private RelativeLayout standView;
    /**
     * Download URL and title kept while a storage permission request is pending, so the result
     * callback can resume the same download.
     */
    private String attemptedUrlString = "";
    private String attemptedTitleString = "";

    /**
     * Level currently on screen (1 or 2), compared in onMove so that a level is only loaded when
     * the zoom crosses the threshold, not on every move.
     */
    private int currentImage;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        currentImage=1;

        myImageView = (TouchImageView2) findViewById(R.id.img);

        if (getIntent().hasExtra("id"))
        {
            Bundle extras = getIntent().getExtras();
            // The extra is a client key, resolved to a stand row through getStandByClient.
            String standID = extras.getString("id");
            IGDatabase dh = new IGDatabase(this, getString(R.string.database_name));
            thisStand = dh.getStandByClient(standID);
        }
        
        if (getIntent().hasExtra("isHiRes"))
        {
            isHiRes = getIntent().getBooleanExtra("isHiRes", false);
        }

        standView = (RelativeLayout) findViewById(R.id.standView);
        try{
            // Without a stand the info panel is removed from layout; any missing column or a
            // non-numeric zone throws and is only logged, leaving the panel partly filled.
            if(thisStand == null){
                standView.setVisibility(View.GONE);
            }else{
                TextView title = (TextView) findViewById(R.id.standTitle);
                TextView block = (TextView) findViewById(R.id.standBlock);
                TextView row = (TextView) findViewById(R.id.standRow);
                TextView stand = (TextView) findViewById(R.id.standStand);
                title.setText(thisStand.get("Client").toString());
                block.setText("Block: "+thisStand.get("Block").toString());
                row.setText("Row: "+thisStand.get("Row").toString());
                stand.setText("Stand: "+thisStand.get("Stands").toString());
                String thisZone = thisStand.get("zone").toString();
                // Empty and "0" zones mean no zone, so myZone keeps its existing value and no
                // zoom-in happens below.
                if(thisZone != null && !thisZone.equalsIgnoreCase("") && !thisZone.equalsIgnoreCase("0")){
                    myImageView.myZone = Integer.valueOf(thisZone);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        setupMap();
        mTracker = ((App)getApplication()).getDefaultTracker();

        // Runs half a second later on the main thread; a non-zero myZone is 1-based, so zone 3
        // uses theZones index 2.
        if(myImageView.myZone != 0){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Zoom in on the stand's zone, using coordinates relative to the image size
                    Rect r = myImageView.theZones.get(myImageView.myZone - 1);
                    // Zoom centre is given as a fraction of the image: hi-res zone 1
                    // (308,393,446,512) has centre (377,452), giving (0.377, 0.362); low-res zone
                    // 1 (154,197,223,256) has centre (188,226), giving (0.376, 0.362).
                    if(isHiRes) {
                        myImageView.setZoom(4f, r.centerX() / 1000f, r.centerY() / 1249f);
                    }else{
                        myImageView.setZoom(4f, r.centerX() / 500f, r.centerY() / 625f);
                    }
                    // Zoom 4 is above the level-2 threshold of 2 used in onMove, so the detailed
                    // map is loaded to match and currentImage is set first to stop onMove loading
                    // it again.
                    currentImage = 2;
                    new LongOperation().execute("2");
                }
            }, 500);
        }
    }

    /**
     * Rebuilds zone rectangles and shows the current level for the current resolution; called from
     * onCreate and again when the dialog changes resolution.
     */
    private void setupMap(){
        // Zone areas in image pixels, one per zone number
        ArrayList<Rect> r = new ArrayList<Rect>();
        if(isHiRes){
            r.add(new Rect(308,393,446,512));
            r.add(new Rect(446,389,636,510));

            r.add(new Rect(308,512,448,548));
            r.add(new Rect(449,512,659,554));
            r.add(new Rect(305,550,449,623));
            r.add(new Rect(449,548,636,622));
            r.add(new Rect(633,562,723,623));

            r.add(new Rect(319,624,444,772));
            r.add(new Rect(446,622,635,718));
            r.add(new Rect(634,622,702,718));

            r.add(new Rect(442,719,634,776));
            r.add(new Rect(632,718,700,776));

            r.add(new Rect(367,774,516,869));
            r.add(new Rect(514,774,634,866));
            r.add(new Rect(635,776,702,868));

            r.add(new Rect(382,867,516,914));
            r.add(new Rect(515,867,635,912));
            r.add(new Rect(635,867,702,912));

            r.add(new Rect(454,910,696,1010));
        }else{
            r.add(new Rect(154, 197, 223, 256));
            r.add(new Rect(128, 195, 318, 255));

            r.add(new Rect(154, 238, 224, 274));
            r.add(new Rect(119, 256, 329, 277));
            r.add(new Rect(152, 275, 224, 311));
            r.add(new Rect(225, 274, 318, 311));
            r.add(new Rect(316, 281, 361, 311));

            r.add(new Rect(159, 312, 222, 386));
            r.add(new Rect(223, 311, 317, 359));
            r.add(new Rect(317, 311, 351, 359));

            r.add(new Rect(221, 359, 317, 388));
            r.add(new Rect(316, 359, 350, 388));

            r.add(new Rect(183, 387, 258, 434));
            r.add(new Rect(257, 387, 317, 433));
            r.add(new Rect(317, 388, 351, 434));

            r.add(new Rect(191, 433, 258, 457));
            r.add(new Rect(257, 433, 317, 456));
            r.add(new Rect(317, 433, 351, 456));

            r.add(new Rect(227, 455, 348, 505));
        }

        myImageView.theZones = r;
        myImageView.setMaxZoom(30f);

        // Decodes synchronously on the main thread and overwrites the field, so calling setupMap
        // again re-decodes even if the bitmap is already loaded.
        if(currentImage == 1){
            if(isHiRes) {
                icon1H = BitmapFactory.decodeResource(getResources(), R.drawable.maplevel1_copy);
                myImageView.setImageBitmap(icon1H);
            }else{
                icon1 = BitmapFactory.decodeResource(getResources(), R.drawable.maplevel1);
                myImageView.setImageBitmap(icon1);
            }
        }else {
            if(isHiRes) {
                icon2H = BitmapFactory.decodeResource(getResources(), R.drawable.maplevel2_copy);
                myImageView.setImageBitmap(icon2H);
            }else{
                icon2 = BitmapFactory.decodeResource(getResources(), R.drawable.maplevel2);
                myImageView.setImageBitmap(icon2);
            }
        }

        // On each move the zoom is checked: above 2 the detailed level is shown, otherwise the
        // wide level, and a new load starts only when the level actually changes.
        myImageView.setOnTouchImageView2Listener(new TouchImageView2.OnTouchImageView2Listener() {
            @Override
            public void onMove() {
                if(myImageView.getCurrentZoom()>2){
                    if(currentImage != 2){
                        currentImage = 2;
                        System.out.println("Set Image 2");
                        new LongOperation().execute("2");
                    }
                }else{
                    if(currentImage != 1){
                        currentImage = 1;
                        new LongOperation().execute("1");
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        System.out.println("Mark - here");
        // The view is cleared before recycling so it no longer draws a bitmap that is about to be
        // recycled.
        myImageView.setImageResource(0);
        if(icon1 != null){
            icon1.recycle();
            icon1 = null;
        }
        if(icon2 != null){
            icon2.recycle();
            icon2 = null;
        }
        if(icon1H != null){
            icon1H.recycle();
            icon1H = null;
        }
        if(icon2H != null){
            icon2H.recycle();
            icon2H = null;
        }
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
        System.out.println("Mark - here2");
        myImageView.setImageResource(0);
        if(icon1 != null){
            icon1.recycle();
            icon1 = null;
        }
        if(icon2 != null){
            icon2.recycle();
            icon2 = null;
        }
        // the level on show is loaded again
        new LongOperation().execute(String.valueOf(currentImage));
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Sends a screen view hit on every resume, including returns from other screens.
        mTracker.setScreenName("Map Page");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return true;
    }


    /**
     * Offers three choices: rebuild the map at high or low resolution, or download the level-2 map
     * image.
     */
    public void onlineMapBtnPressed(View view){
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle("View Map")
                .setMessage("Maps are prone to cause memory issues on certain phones")
                .setPositiveButton("View High-Resolution Map", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        isHiRes = true;
                        setupMap();
                    }
                })
                .setNegativeButton("View Low-Resolution Map", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        isHiRes = false;
                        setupMap();
                    }
                })
                .setNeutralButton("Download Map", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String mapUrl = "http://maps.showguide.example/images/maplevel2.png";
                        // Spaces are encoded as %20 before the URL reaches DownloadManager; the
                        // title also becomes the saved file name.
                        attemptDownloadMap(mapUrl.replaceAll(" ","%20"), "Ploughing 2019 Map");
                    }
                })
                .setIcon(null)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        // A result with no entries, as when the request is cancelled, falls into the else branch
        // and shows the refusal toast.
        if (requestCode != REQUEST) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The pending download resumes only for the map title passed by the dialog, using the
            // URL saved by attemptDownloadMap.
            if (attemptedTitleString.equalsIgnoreCase("Ploughing 2019 Map")) {
                downloadPng(attemptedUrlString, attemptedTitleString);
            }
        }else{
            Toast.makeText(this,"The app was not allowed to write in your storage",Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    public void topButton(View view) {
        final Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void closeStandViewPressed(View view){
        standView.setVisibility(View.INVISIBLE);
    }
    
    public void backButton(View view) {
        onBackPressed();
    }

    /**
     * Decodes a map level off the main thread into the shared bitmap fields, then shows it in
     * onPostExecute on the main thread; the parameter is "1" or "2".
     */
    private class LongOperation extends AsyncTask<String, Void, String> {
        private int showNum;

        @Override
        protected String doInBackground(String... params) {
            // Any value other than "1" or "2" decodes nothing and leaves showNum at 0, which
            // onPostExecute treats as level 1.
            String showIndex = params[0];
            System.out.println("ABC Start Image "+isHiRes);
            if(showIndex.equalsIgnoreCase("1")){
                showNum = 1;
                // A bitmap is decoded only when its field is null, so repeated switches reuse the
                // cached bitmap until it is recycled.
                if(isHiRes) {
                    if (icon1H == null) {
                        icon1H = BitmapFactory.decodeResource(getResources(), R.drawable.maplevel1_copy);
                    }
                }else{
                    if (icon1 == null) {
                        icon1 = BitmapFactory.decodeResource(getResources(), R.drawable.maplevel1);
                    }
                }
                System.out.println("ABC Map changed to 1 "+isHiRes);
            }else if(showIndex.equalsIgnoreCase("2")){
                showNum = 2;
                if(isHiRes) {
                    if (icon2H == null) {
                        icon2H = BitmapFactory.decodeResource(getResources(), R.drawable.maplevel2_copy);
                    }
                }else{
                    if (icon2 == null) {
                        icon2 = BitmapFactory.decodeResource(getResources(), R.drawable.maplevel2);
                    }
                }
                System.out.println("ABC Map changed to 2"+isHiRes);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Reads isHiRes again at display time, so it picks the bitmap for whatever resolution
            // is active when the task finishes.
            if(isHiRes) {
                if (showNum == 2) {
                    myImageView.setImageBitmap(icon2H);
                } else {
                    myImageView.setImageBitmap(icon1H);
                }
            }else{
                if (showNum == 2) {
                    myImageView.setImageBitmap(icon2);
                } else {
                    myImageView.setImageBitmap(icon1);
                }
            }
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onProgressUpdate(Void... values) {}
    }

    /**
     * Queues the PDF map with DownloadManager into the public Downloads folder and shows a toast;
     * no permission check is made here.
     */
    private void downloadMapPDF(){
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://maps.showguide.example/images/2019_Map.pdf"));
        request.setDescription("Map");
        request.setTitle("Ploughing 2019");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "ploughing2019");

        // get download service and enqueue file
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
        Toast.makeText(MapActivity.this, "Downloading starting...", Toast.LENGTH_LONG).show();
    }

    @SuppressLint("NewApi")
    public static boolean isDownloadManagerAvailable(Context context) {
        // Checks only the platform version, as DownloadManager exists from Gingerbread onwards.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * From Android M onwards, write permission must be granted at runtime; if it is missing, the
     * URL and title are saved first so the asynchronous result callback can continue the download.
     */
    public void attemptDownloadMap(String urlString, String titleString) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                attemptedUrlString = urlString;
                attemptedTitleString = titleString;
                ActivityCompat.requestPermissions(this, permissions, REQUEST);
            } else {
                downloadPng(urlString, titleString);
            }
        } else {
            downloadPng(urlString, titleString);
        }
    }

    /**
     * Saves to the public Downloads folder as title plus ".png", with a completion notification on
     * Honeycomb and later; enqueue returns at once and the download runs in the system service.
     */
    private void downloadPng(String urlString, String titleStr){
        final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlString));
        request.setDescription("");
        request.setTitle(titleStr);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, titleStr+".png");

        final DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
        Toast.makeText(MapActivity.this, titleStr+" - Downloading started...", Toast.LENGTH_LONG).show();
    }

    public void showZone(){

    }
}
