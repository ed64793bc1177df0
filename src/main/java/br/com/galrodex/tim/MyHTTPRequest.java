/*
 * Static helpers send a GET or POST with a new DefaultHttpClient and read the response body into a
 * String. Any failure is printed and gives null instead of an exception. An instance only holds a
 * Context, used to show a progress dialog while postRequestDialog runs the POST on a worker thread
 * and hands the body to a MyHTTPRequestListener.
 */
package br.com.galrodex.tim;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.HTTP;

public class MyHTTPRequest {
	
	/**
	 * Holds the dialog from the latest postRequestDialog call, and a later call overwrites it.
	 */
	public ProgressDialog postRequestDialog_dialog;

	private Context cont;

	/**
	 * Reads the whole entity as UTF-8, at most 2047 chars per read. On a read error it returns
	 * null.
	 */
	private static String retrieveInputStream(HttpEntity httpEntity) {		
		StringBuffer stringBuffer = new StringBuffer(2048);
		try {
			InputStreamReader inputStreamReader = new InputStreamReader(httpEntity.getContent(), HTTP.UTF_8);
			char[] buffer = new char[2048];
			int count;
			while ((count = inputStreamReader.read(buffer, 0, buffer.length - 1)) > 0)
				stringBuffer.append(buffer, 0, count);
		} catch (UnsupportedEncodingException e) {
			// Encoding and state errors fall through and return what was read so far, possibly an
			// empty string, while an IOException gives null.
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	    return stringBuffer.toString();
	}
	
	/**
	 * The broad catch absorbs the declared socket exceptions too, so callers see failure only as a
	 * null result.
	 */
	public static String getRequest(String url) throws SocketTimeoutException, SocketException
	{
		String result=null;
	    HttpClient client = new DefaultHttpClient();
	    HttpGet getMethod = new HttpGet(url);
	    try {
	      getMethod.setHeader("User-Agent", "Mozilla/4.5");
	      
	      HttpResponse httpResponse = client.execute(getMethod);
	      
	      HttpEntity httpEntity = httpResponse.getEntity();
	      
	      result = retrieveInputStream(httpEntity);	      
	    } catch(Exception e){
	      e.printStackTrace();
	    } finally {
	      // abort in finally releases the connection, which is harmless here because the body has
	      // already been copied into memory.
	      getMethod.abort();
	    }
	    return result;
	}

	public static String postRequest(String url, UrlEncodedFormEntity formParams) throws SocketTimeoutException, SocketException
	{
		String result=null;
	    HttpClient client = new DefaultHttpClient(new BasicHttpParams());
	    HttpPost postMethod = new HttpPost(url);
	    // A null formParams sends a POST with no body.
	    if (formParams != null)
	    	postMethod.setEntity(formParams);
	    try {
	      HttpResponse httpResponse = client.execute(postMethod);
	      
	      HttpEntity httpEntity = httpResponse.getEntity();
	      
	      result = retrieveInputStream(httpEntity);	      
	    } catch(Exception e){
	      e.printStackTrace();
	    } finally {
	      postMethod.abort();
	    }
	    return result;
	}
	
	public MyHTTPRequest(Context c) {
		cont = c;
	}
	
	/**
	 * Shows a dialog the user cannot cancel. A worker thread then waits 8 s, posts, and passes the
	 * result, possibly null, to the listener on that worker thread. Each thread keeps its own
	 * arguments and dialog, so a second call within 8 s does not change the first.
	 */
	public void postRequestDialog(final MyHTTPRequestListener l, final String url, final UrlEncodedFormEntity formParams) throws SocketTimeoutException, SocketException {
	    // The arguments make the dialog indeterminate and not cancelable, so it stays until the
	    // worker thread dismisses it.
	    postRequestDialog_dialog = ProgressDialog.show(cont, "", "Carregando. Aguarde...", true, false);
	    postRequestDialog_dialog.show();
	    final ProgressDialog dialog = postRequestDialog_dialog;

	    new Thread(new Runnable() {
	      public void run() {
	        try {
	          Thread.sleep(8000);
	          // The listener runs on this worker thread, so any UI change it makes must be posted
	          // to the UI thread.
	          l.OnPostRequestDialogEnd(postRequest(url, formParams));
	        } catch (InterruptedException e) {
	        } catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (SocketException e) {
				e.printStackTrace();
			}
	    	// The dialog is dismissed after the listener returns and also after an interruption.
	    	dialog.dismiss();
	      }
	    }).start();	  
	}
	
	interface MyHTTPRequestListener
	{
		public void OnPostRequestDialogEnd(String s);
	}
	
}
