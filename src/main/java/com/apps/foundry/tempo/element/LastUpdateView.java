/*
 * Shows a "last updated" line and a progress spinner, and stores one timestamp per page key in the
 * LAST_UPDATES persistent table. saveTimestamp records the current time for a page, and
 * loadTimestampFromCache reads a stored time into _timestamp. showLastUpdate formats whatever
 * _timestamp holds, so a load or save must come first for the text to match a page.
 * getCacheTimestamp and deleteCacheTimestamp work on the table without changing the displayed
 * value.
 */
package com.apps.foundry.tempo.element;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.apps.foundry.tempo.R;
import com.apps.foundry.tempo.component.TempoPersistentData;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LastUpdateView extends LinearLayout{

    private TextView _lastUpdateText;
    private ProgressBar _loadingProgress;

    /**
     * Epoch milliseconds shown by showLastUpdate; 0 means no record and displays the "never"
     * string.
     */
    private long _timestamp;


    public LastUpdateView(Context context)
    {
        super(context);
        initialize();
    }

    public LastUpdateView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    private void initialize()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.inflate_last_update_news, this, true);
        _loadingProgress = (ProgressBar) findViewById(R.id.last_update_progress);
        _lastUpdateText = (TextView) findViewById(R.id.last_update_text);

    }

    public void showProgressBar(boolean isShow){
        if(isShow)
            _loadingProgress.setVisibility(View.VISIBLE);
        else
            _loadingProgress.setVisibility(View.GONE);
    }

    /**
     * Returns the current epoch time in milliseconds and stores nothing.
     */
    public Long refreshTimestamp(){

        Long time = System.currentTimeMillis();

        return time;
    }

    public void deleteCacheTimestamp(String page){
        TempoPersistentData.deleteData(getContext(), TempoPersistentData.PersistentTable.LAST_UPDATES, "page='"+page+"'");
    }


    /**
     * Reads the timestamp column of the first matching row. When no row exists, getJSONObject(0)
     * throws JSONException and 0 is returned. A timestamp that is not numeric throws
     * NumberFormatException, which this method does not catch.
     */
    public Long getCacheTimestamp(String page){
        Long time = 0L;
        JSONObject json = TempoPersistentData.loadData(getContext(), TempoPersistentData.PersistentTable.LAST_UPDATES, "page='"+page+"'", null);
        try {
            JSONObject row = json.getJSONArray("results").getJSONObject(0);
            time =  Long.valueOf(row.getString("timestamp")).longValue();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return time;
    }

    /**
     * Uses the same lookup as getCacheTimestamp but keeps the result in _timestamp, resetting it
     * to 0 when no row is found.
     */
    public void loadTimestampFromCache(String page) {

        JSONObject json = TempoPersistentData.loadData(getContext(), TempoPersistentData.PersistentTable.LAST_UPDATES, "page='"+page+"'", null);
        try {
            JSONObject row = json.getJSONArray("results").getJSONObject(0);
            _timestamp =  Long.valueOf(row.getString("timestamp")).longValue();
        } catch (JSONException e) {
            e.printStackTrace();
            _timestamp = 0L;
        }
    }

    public void showLastUpdate(){

        // The pattern comes from string resources. A _timestamp of 0 or less keeps the never text;
        // a positive one is passed to format as milliseconds.
        SimpleDateFormat formatter = new SimpleDateFormat(getContext().getString(R.string.last_update_date_format));
        String date = getContext().getString(R.string.never);

        if(_timestamp > 0L)
            date = formatter.format(_timestamp);

        // The result reads last_updated, a space, and then the formatted date or the never text.
        date = getContext().getString(R.string.last_updated) + " " + date;

        _lastUpdateText.setText(date);
    }

    public void saveTimestamp(String page){
        // The saved time also becomes the displayed time, so a later showLastUpdate shows this
        // save.
        _timestamp = refreshTimestamp();
        // Builds a one-row array with both values as strings; for example, page "home" at 12345
        // gives [{"page": "home","timestamp": "12345"}].
        String json_str  = "[{\"page\": \""+page+"\",\"timestamp\": \""+ String.valueOf(_timestamp)+"\"}]";
        JSONArray json;

        JSONObject stored = TempoPersistentData.loadData(getContext(), TempoPersistentData.PersistentTable.LAST_UPDATES, "page='"+page+"'", null);
        try {
            json = new JSONArray(json_str);

            // The stored total picks the operation: insert when no row matches the page yet,
            // otherwise update the matching row, so saving again does not add a second insert.
            if(stored.getInt("total") == 0){
                TempoPersistentData.insertData(getContext(), TempoPersistentData.PersistentTable.LAST_UPDATES, json, null);
            }else{
                TempoPersistentData.updateData(getContext(), TempoPersistentData.PersistentTable.LAST_UPDATES, json.getJSONObject(0), "page='"+page+"'");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
