/*
 * Downloads an XML list of stores and turns each loja element into a map marker. getAssyncOverlay
 * posts through MyHTTPRequest behind a dialog, and the body comes back to OnPostRequestDialogEnd.
 * That method parses it with MySaxXMLHandler into one Bundle per store, keyed by child tag name,
 * and hands a lojasOverlay to the listener. getOverlay does the same work synchronously and
 * returns null when any step fails.
 */
package br.com.galrodex.tim;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Xml;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class lojasItemizedOverlay implements MyHTTPRequest.MyHTTPRequestListener {

	Drawable dra;
	Context cont;
	lojasItemizedOverlayListener listener;
	interface lojasItemizedOverlayListener
	{
		public void OnLojasItemizedOverlayEnd(ItemizedOverlay<OverlayItem> overlay);
	}
    public static ItemizedOverlay<OverlayItem> getOverlay(Drawable d)	
    {
		// postRequest returns null on failure, and parsing null then throws, so iov stays null.
		String xml="";
		MySaxXMLHandler myContentHandler = new MySaxXMLHandler();
		ItemizedOverlay<OverlayItem> iov=null;

		try {
			xml = MyHTTPRequest.postRequest("http://dialer.operator.example/android/lojas/lojas.xml", null);
		}
		catch (Exception e) {}
		
		try {
			Xml.parse(xml, myContentHandler);
			iov = new lojasOverlay(d, myContentHandler.items);
		} catch(Exception e) {
		}
		return(iov);
   }

    /**
     * Draws four fixed points and never reads the lojas argument.
     */
    public static class SitesOverlay extends ItemizedOverlay {
	
	private List<OverlayItem> items = new ArrayList<OverlayItem>();
	private Drawable marker = null;

	public SitesOverlay(Drawable marker, ArrayList<Bundle> lojas) {
		
	  super(marker);
	
	  this.marker = marker;
	
	  // create a few items to display
	
	  items.add(new OverlayItem(new GeoPoint(40748963,-73968071),
	
	                            "UN", "United Nations"));
	
	  items.add(new OverlayItem(new GeoPoint(40768662,-73982684),
	
	                            "Lincoln Center",
	
	                            "Home of Jazz at Lincoln Center"));
	
	  items.add(new OverlayItem(new GeoPoint(40765136,-73979895),
	
	                            "Carnegie Hall",
	
	                            "Where you go with practice, practice, practice"));
	
	  items.add(new OverlayItem(new GeoPoint(40706864,-74015729),
	
	                            "The Downtown Club",
	
	                            "Original home of the Heisman Trophy"));
	
	  // Anchors the marker's bottom centre on each point, so a pin's tip marks the spot.
	  boundCenterBottom(marker);
	
	  // populate must come after items is filled, because it reads size() and createItem().
	  populate();
	
	}
	
	@Override
	protected OverlayItem createItem(int i) {
		
	  return items.get(i);
	
	}
	
	@Override
	
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	
	  super.draw(canvas, mapView, shadow);
	
	}

	@Override
	public int size() {
		return items.size();
	}
    }
   
    static class lojasOverlay extends ItemizedOverlay<OverlayItem> {
    	
    	private Drawable marker = null;
    	ArrayList<Bundle> lojas;
    	
    	public lojasOverlay(Drawable d, ArrayList<Bundle> lojas) {
    		
  	      super(d);
  	      marker = d;
  	      this.lojas = lojas;
  	      // lojas must be set before populate(), which calls size() and createItem() on it.
  	      boundCenterBottom(d);
  	      populate();
  	    }
    	
  	    @Override
  	    public void draw(android.graphics.Canvas canvas, MapView mapView,
  	         boolean shadow) {
  	      // Passing false ignores the shadow pass that the map requests.
  	      super.draw(canvas, mapView, false);
  	    }

  		@Override
  		protected OverlayItem createItem(int i) {
			Bundle b = lojas.get(i);
  			// lat and lon must be integer microdegree strings, e.g. "-15830000", and
  			// Integer.decode also accepts hex. A missing or bad tag throws during populate() in
  			// the constructor, and the caller's catch absorbs it.
  			return new Placemark(new GeoPoint(Integer.decode(b.getString("lat")), Integer.decode(b.getString("lon"))),b.getString("nome"),b.getString("end"),b);
  		}
  		
  		@Override
  		public int size() {
  			return lojas.size();
  		}
  		
  		
          /**
           * Keeps the whole store Bundle, so fields other than name and address stay reachable
           * from the item.
           */
          protected class Placemark extends OverlayItem {
              Bundle p;
              
              public Placemark(GeoPoint point, String title, String snippet, Bundle p) {
                  super(point, title, snippet);
                  this.p = p; 
              };
          }
    }

    public void getAssyncOverlay()
    {
        // cont must be able to show a dialog, because postRequestDialog opens one on it.
        MyHTTPRequest r = new MyHTTPRequest(cont);
        try {
			r.postRequestDialog(this, "http://dialer.operator.example/android/lojas/lojas.xml", null);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		}
    }
    
    public lojasItemizedOverlay(Drawable d, Context c, lojasItemizedOverlayListener l)
    {
    	cont = c;
    	listener = l;
    	dra = d;
    }
    
    static class MySaxXMLHandler extends DefaultHandler
    {
        public ArrayList<Bundle> items;

        private Bundle b;

        /**
         * bInLoja marks that a loja element has started. bCaptureChars marks that text inside a
         * child element is being collected.
         */
        private boolean bInLoja;
        private boolean bCaptureChars;
        @Override
        public void startDocument() throws SAXException
        {
                // A fresh list per document keeps stores from an earlier parse out of the result.
                this.items = new ArrayList<Bundle>();
        }

        StringBuilder elementBuilder = null;
        
        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
        {
                // Each loja gets a new Bundle, added at once, so child values are stored into it
                // as they end.
                if (localName.equals("loja")) {
                        this.b = new Bundle();
                        this.items.add(b);
                        bCaptureChars = false;
                        bInLoja = true;
                } else {
                		if (bInLoja) {
                			bCaptureChars = true;
                			// A new builder for each child element keeps each value to its own
                			// text.
                			elementBuilder = new StringBuilder();
                		}
                        else {
                        	bInLoja = false;
                        	bCaptureChars = false;
                        }
                }
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException
        {
        	// When a child ends, its text is stored under its tag name, e.g. <nome>Centro</nome>
        	// stores "Centro" under "nome".
        	if (bCaptureChars && !localName.equals("loja"))
        		b.putString(localName, elementBuilder.toString());        		
        }

        @Override
        public void characters(char ch[], int start, int length)
        {
        	if (bCaptureChars)
        		elementBuilder.append(ch, start, length);
        }
        
    };

	@Override
	public void OnPostRequestDialogEnd(String s) {
		// This runs on MyHTTPRequest's worker thread, so parsing stays off the UI thread.
		MySaxXMLHandler myContentHandler = new MySaxXMLHandler();
		try {
			Xml.parse(s, myContentHandler);
			listener.OnLojasItemizedOverlayEnd(new lojasOverlay(dra, myContentHandler.items));
		} catch (Exception ex) {
		}
	}    
}
