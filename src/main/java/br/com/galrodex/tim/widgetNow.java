/*
 * Runs a home-screen widget that shows a downloaded image, opens a link when tapped and refreshes
 * on a period supplied by the server. onUpdate sets an alarm that broadcasts an action-less intent
 * back to this provider 500 ms later, and onReceive sends such intents to UpdateService. On each
 * start the service sets a 10-minute fallback alarm, then an AsyncTask fetches an XML descriptor
 * and its image, pushes them to the widget, and schedules the next broadcast. All alarms target
 * the same component with request code 0. PendingIntent matching ignores extras, so each set
 * replaces the previous alarm, and a successful update overrides the fallback.
 */
package br.com.galrodex.tim;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class widgetNow extends AppWidgetProvider {
	private static final String TAG = "widgetNOW";
	
	@Override   
	public void onReceive(Context ctxt, Intent intent) {
	    // Only the alarm intents built in this class carry no action. System widget broadcasts
	    // have one and go to the default handling.
	    if (intent.getAction()==null)
	        ctxt.startService(new Intent(ctxt, UpdateService.class));
	    else
	        super.onReceive(ctxt, intent);
	} 
	
	@Override  
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {   
  	    Intent in = new Intent(context, widgetNow.class);
  	    PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 0, in, 0);
  	    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
  	    // RTC alarms do not wake a sleeping device. The alarm fires at the next wake after the set
  	    // time.
  	    am.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent2);
	    Log.v(TAG,"onUpdate ALARM SET ");
	}

	/**
	 * lastIdi holds the idi from the last download and is sent back on the next request while this
	 * service instance lives.
	 */
	public static class UpdateService extends Service {
	    PendingIntent piOnGeneralFailure;
	    private String lastIdi;
		AlarmManager am;
		long whenNext;

	    @Override
	    public void onStart(Intent intent, int id) {
	    	// The failure extra is only logged and does not change what the service does.
	    	Bundle b=(intent != null)?intent.getExtras():null;
	    	Log.v(TAG, "OnStart START : FAILURE "+ ((b != null && b.containsKey("br.com.galrodex.tim.widgetNow.Failure"))?"YES":"NO"));

	       	// whenNext is the base for both the fallback alarm and the next refresh, which is
	       	// computed as this start time plus the server period.
	       	whenNext = System.currentTimeMillis();
	       	// fallback alarm in 10 minutes in case the download does not reschedule
  	    	Intent inFail = new Intent(this, widgetNow.class).putExtra("br.com.galrodex.tim.widgetNow.Failure", true);
  	    	PendingIntent piOnGeneralFailure = PendingIntent.getBroadcast(this, 0, inFail , 0);
	  	    am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	  	    // 1000 * 60 * 10 = 600000 ms, so the fallback fires 10 minutes after start unless a
	  	    // successful update replaces it.
	  	    am.set(AlarmManager.RTC, whenNext + 1000 * 60 * 10, piOnGeneralFailure);

	    	// The task runs buildUpdate off the main thread. params[0] is the context and
	    	// params[1] the intent, and exceptions are swallowed.
	    	class downloadData extends AsyncTask {
	    	    protected Object doInBackground(Object... params) {
	    		    Log.v(TAG, "doInBackground START");
			        try {
	    	    		RemoteViews updateViews = buildUpdate((Context)params[0],(Intent)params[1]);	    	        		
		    			ComponentName thisWidget = new ComponentName((Context) params[0], widgetNow.class);
		    			AppWidgetManager manager = AppWidgetManager.getInstance((Context) params[0]);
		    			if (updateViews != null)
		    		        manager.updateAppWidget(thisWidget, updateViews);
			        } catch(Exception e) {
			        }
	    		    Log.v(TAG, "doInBackground END");
	    		    return null;
	    	    }

	    	}
	    	new downloadData().execute(this, intent);
		    Log.v(TAG, "OnStart END");
	    }

	    /**
	     * On any download or parse failure this returns the bare layout without rescheduling. The
	     * widget then shows that layout, and the fallback alarm triggers the next try.
	     */
	    public RemoteViews buildUpdate(Context context, Intent intent) {
		    Log.v(TAG, "buildUpdate START");
	    	RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_now);
			String id=Build.MODEL;
			item it;
			Bitmap b;
			try {
				// The request carries the device model and the previous idi, or an empty value on
				// the first run. The one-argument encode uses the platform default charset.
				it=DownloadItem("http://widgets.example/android/now/?version=1.0.0&model="+
						URLEncoder.encode(id)+"&idi="+(lastIdi != null?lastIdi:""));
		        b=DownloadImage(it.image);
			} catch(Exception e) {
			    Log.v(TAG, "buildUpdate ON CATCH ");
				return updateViews;
			}
			lastIdi = it.idi;
	        updateViews.setImageViewBitmap(R.id.thi_imageview, b);

	        // A tap opens an openURL.php address on the same host, passing the item's url encoded
	        // as a parameter, rather than opening the item url directly.
	        String sUrl="http://widgets.example/android/now/openURL.php?version=1.0.0&model="+URLEncoder.encode(id)+"&url="+URLEncoder.encode(it.url);
	        Intent defineIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
	        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, defineIntent, 0);
	        updateViews.setOnClickPendingIntent(R.id.thi_imageview, pendingIntent);

  	    	Intent in = new Intent(context, widgetNow.class);
  	    	PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 0, in, 0);
	       	// The value read from the mins element is multiplied by 1000, so it is used as
	       	// seconds: 300 schedules the next refresh 300000 ms after this start. The
	       	// multiplication is int arithmetic, so values above 2147483 overflow.
	       	whenNext += it.secs * 1000; // periodo de atualizacao
  	    	am.set(AlarmManager.RTC, whenNext, pendingIntent2);
	    	Log.v(TAG,"buildUpdate ALARM SET "+ it.secs);
	    	it=null;
	    	b=null;
		    Log.v(TAG, "buildUpdate END");
	        return updateViews;
	    }

	    @Override
	    public IBinder onBind(Intent intent) { return null; }

	    /**
	     * Returns the body stream only for HTTP 200 and returns null for any other status.
	     * Connection or read errors within the 4-second timeouts become an IOException with a
	     * fixed message.
	     */
	    private InputStream OpenHttpConnection(String urlString) throws IOException
		    {
			    InputStream in = null;
			    int response = -1;
			    URL url = new URL(urlString);
			    URLConnection conn = url.openConnection();
			    
			    if (!(conn instanceof HttpURLConnection))
			    	throw new IOException("Not an HTTP connection");
		    
			    try {
			    	HttpURLConnection httpConn = (HttpURLConnection) conn;
			    	httpConn.setAllowUserInteraction(false);
			    	httpConn.setInstanceFollowRedirects(true);
			    	httpConn.setConnectTimeout(4000);
			    	httpConn.setReadTimeout(4000);
			    	httpConn.setRequestMethod("GET");
			    	httpConn.connect();
			    	response = httpConn.getResponseCode();
			    	if (response == HttpURLConnection.HTTP_OK)
			    		in = httpConn.getInputStream();
			    } catch (Exception ex) {
			    	Log.v(TAG, "OpenHttpConnection : Error connecting : "+ex.getMessage()+":"+ex.getClass().getName());
			    	throw new IOException("Error connecting");
			    }
	        return in;
		}
		
	    /**
	     * Holds the fields read from the first item of the descriptor.
	     */
	    private class item {
			public String image;
			public String url;
			public String idi;
			public int secs;

			public item() {}
		}
		
		/**
		 * Reads the text of the first img, url, idi and mins children of the first item element. A
		 * parse failure leaves doc null, so normalize throws a NullPointerException. Missing
		 * elements and non-numeric mins also throw, and buildUpdate's catch treats all of these as
		 * a failed update.
		 */
		private item DownloadItem(String URL) throws IOException
		{
			item it = new item();
			try {
				InputStream in = OpenHttpConnection(URL);
			    Document doc = null;
			    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			    // Entity references are not expanded when the document is built.
			    dbf.setExpandEntityReferences(false);

			    try { 
			        DocumentBuilder db = dbf.newDocumentBuilder();
			        doc = db.parse(in);
			    } catch (ParserConfigurationException e) {
			    } catch (SAXException e) {
			    } catch (IOException e) { }       
			    finally { if (in != null) in.close(); }
			    doc.getDocumentElement().normalize();
			    NodeList itemNodes = doc.getElementsByTagName("item");
					
			    // Only index 0 is read, so at most one item is used even when the document has
			    // more.
			    for (int i = 0; i < 1; i++) {
			    	Node itemNode=itemNodes.item(i);
	                if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
	                	Element itemElement = (Element)itemNode;
	                	NodeList imgNodes=itemElement.getElementsByTagName("img");
	                	Element imgElement=(Element)imgNodes.item(0);
	                	NodeList imgCNodes = imgElement.getChildNodes();
	                	it.image = imgCNodes.item(0).getNodeValue();
	                	
	                	Element urlElement = (Element)itemElement.getElementsByTagName("url").item(0);
	                	NodeList NodesForCurrentFieldName = urlElement.getChildNodes();
	                	it.url = NodesForCurrentFieldName.item(0).getNodeValue();
	                	
	                	Element idiElement = (Element)itemElement.getElementsByTagName("idi").item(0);
	                	NodesForCurrentFieldName = idiElement.getChildNodes();
	                	it.idi = NodesForCurrentFieldName.item(0).getNodeValue();
	                	
	                	Element minsElement = (Element)itemElement.getElementsByTagName("mins").item(0);
	                	NodesForCurrentFieldName = minsElement.getChildNodes();
	                	it.secs =  Integer.parseInt(NodesForCurrentFieldName.item(0).getNodeValue());

	                }
			    }
			    return it;
			} catch (IOException e1) {
			    throw e1;
			}
		}
		
		/**
		 * Decodes the image stream into a Bitmap, and decodeStream returns null for data it cannot
		 * decode. IOExceptions are rethrown with a generic message.
		 */
		private Bitmap DownloadImage(String URL) throws IOException
		{        
			Bitmap bitmap = null;
			InputStream in = null;        
			try {
				in = OpenHttpConnection(URL);
				bitmap = BitmapFactory.decodeStream(in);
		        in.close();
		    } catch (IOException e1) {
		    	throw new IOException("Error connecting");
		    }
		    return bitmap;        
		}
	}
}
