/*
 * Shows a grid of online wallpapers. onCreate starts a task that shows a progress dialog, fetches
 * a JSON list from the server, collects each entry's "destination" string and gives them to an
 * ImageAdapter for the grid. Tapping a cell opens SetOnlineWallpaper with that cell's URL and
 * closes this screen. A failed fetch or the back key returns to Preferences.
 */
package com.bririvio.walletlockscreen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class WallpaperOnlineActivity extends Activity {

    /**
     * Back finishes this screen and opens Preferences again instead of returning to whatever lay
     * beneath.
     */
    @Override
    public void onBackPressed() {
        finish();
        Intent intent = new Intent(WallpaperOnlineActivity.this, Preferences.class);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper_online);
        final GridView gridview = (GridView) findViewById(R.id.gridview);
        // Declared inside onCreate so its callbacks can reach the final gridview; one task runs
        // per creation.
        class WallpaperLoadTask extends AsyncTask<String, Void, String> {
            private final ProgressDialog progressDialog = new ProgressDialog(WallpaperOnlineActivity.this);

            @Override
            protected void onPreExecute() {
                progressDialog.setMessage("Please Wait...");
                progressDialog.show();
            }

            @Override
            protected String doInBackground(String... urls) {
                String jsonData = null;
                try {

                    UrlFetcher urlFetcher = new UrlFetcher();
                    jsonData = urlFetcher.fetchData("https://lockscreen.example/WalletWallpaper/WalletGetPics.php");
                } catch (Exception e) {
                    AppUtils.log("POPO", e.getMessage() + " doInBackground/GetDataJSON");
                }
                return jsonData;
            }

            @Override
            protected void onPostExecute(String jsonData) {
                // The dialog is dismissed before either outcome, so it never outlives the result.
                progressDialog.dismiss();
                // A null result means the fetch threw. The user is sent back to Preferences, and
                // this screen closes.
                if (jsonData == null) {
                    String text = "Failed to fetch wallpapers!";
                    Toast msg = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
                    msg.show();

                    Intent intent = new Intent(WallpaperOnlineActivity.this, Preferences.class);
                    startActivity(intent);

                    finish();
                } else {
                    try {
                        JSONObject json = new JSONObject(jsonData);
                        // Expects {"urls":[{"destination":...}]}. A missing key throws, and the user
                        // is told that the fetch failed.
                        JSONArray jArray = json.getJSONArray("urls");
                        int count = jArray.length();
                        // Sized from the array, so an empty "urls" list gives an empty grid rather
                        // than an error.
                        String[] images = new String[count];
                        for (int i = 0; i < count; i++) {
                            JSONObject j = jArray.getJSONObject(i);
                            images[i] = j.getString("destination");
                        }
                        gridview.setAdapter(new ImageAdapter(WallpaperOnlineActivity.this, images, count));
                        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                // The adapter supplies the URL for the tapped position; this
                                // screen closes after starting the next one.
                                Intent intent = new Intent(getApplicationContext(), SetOnlineWallpaper.class);
                                intent.putExtra("url", ((ImageAdapter) parent.getAdapter()).getUrl(position));
                                startActivity(intent);
                                finish();
                            }
                        });
                    } catch (Exception e) {
                        // Unlike a failed fetch, a bad reply keeps the user on this screen with an
                        // empty grid.
                        AppUtils.log("POPO", e.getMessage() + " onPostExecute/GetDataJSON");
                        Toast.makeText(getApplicationContext(), "Failed to fetch wallpapers!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        WallpaperLoadTask task = new WallpaperLoadTask();
        task.execute();
    }
}
