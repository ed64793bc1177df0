/*
 * Shows the rss screen with a hidden container that gets one inflated row for each stored
 * preference entry. The add button stores the current time under the key "last".
 */
package br.com.galrodex.tim;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Date;
import java.util.Map;

public class rss extends Activity {
	
	SharedPreferences settings;
	int settingsIndex;
	public static final String PREFS_NAME = "rss_channels";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.rss);
        
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        LinearLayout l = (LinearLayout)findViewById(R.id.LinearLayout03);
        l.setVisibility(View.GONE);
        
        for (Map.Entry<String, ?> entry : settings.getAll().entrySet()) {
        	// The row is not filled from the entry, so each stored key, including "last", adds one
        	// blank row.
        	View v = View.inflate(this, R.layout.rss_channel, null);
        	l.addView(v);
        }
        
        Button b;
        b = (Button)findViewById(R.id.add);
        b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences.Editor settingsEditor = settings.edit();	            
				Date date = new Date();
				settingsEditor.putString("last", date.toString());
				// commit writes synchronously, but the rows are only rebuilt when onCreate runs
				// again.
				settingsEditor.commit();					
			}});
	}
}
