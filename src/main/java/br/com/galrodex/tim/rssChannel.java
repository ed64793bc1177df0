/*
 * Fetches a feed on a background thread and shows its items as a vertical list of expandable views
 * inside a scroll view. onCreate shows a non-cancelable progress dialog, builds the ScrollView and
 * LinearLayout, and starts a thread that stores the downloaded text in xml and then posts an empty
 * message. The handler parses that text with a SAX handler that inflates one view per item,
 * appends the views to the list, records the count and plays a slide-in animation before
 * dismissing the dialog. The click listeners share the selection fields of the parser object, so
 * only one item is expanded at a time. ListViewAdapter always reports zero rows.
 */
package br.com.galrodex.tim;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The fields are shared across threads: xml is written by the background thread and read by the
 * handler only after that thread's message arrives, and totalItems is set by the handler and read
 * by the click listeners.
 */
public class rssChannel extends Activity {
	ScrollView sv;
	LinearLayout ll;
	int totalItems;
    Animation animation;
    String xml;

	Context context;

	private ProgressDialog dialog;
	/**
	 * The Handler is created while the activity is constructed, so handleMessage runs on that
	 * thread, which is where the views are built and added.
	 */
	private Handler handler = new Handler(){
    	public void handleMessage(Message msg) {
			MySaxXMLHandler myContentHandler = new MySaxXMLHandler(context);
			try
			{
				Xml.parse(xml,myContentHandler);
				// The list stays hidden while the item views are added, so the animation starts
				// from the finished list.
				ll.setVisibility(View.INVISIBLE);
				for (int i=0; i<myContentHandler.items.size(); i++)
	    			ll.addView(myContentHandler.items.get(i));
				// The click listener uses this count to tell whether an item is among the last
				// five.
				totalItems = myContentHandler.items.size();
                ll.setVisibility(View.VISIBLE);
                ll.startAnimation(animation);
			}
			catch (Exception e)
			{
			}
			// The dialog is dismissed after the try/catch, so it closes even when parsing fails.
			dialog.dismiss();
        }

    };
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_channel_item);
        LinearLayout.LayoutParams
            llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Indeterminate and not cancelable, so the dialog stays up until the handler dismisses it.
        dialog = ProgressDialog.show(this,"","Carregando. Aguarde...",true,false);
        dialog.show();
        // The parser handler inflates item views with this context.
        context = this;
        setContentView(R.layout.rss_channel);
        sv = new ScrollView(this);
        ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        // The list fills the width and wraps its height inside the scroll view.
        sv.addView(ll, llp);
        ((LinearLayout)findViewById(R.id.LinearLayout01)).addView(sv);

        // The view slides vertically from one of its own heights above its place down to its
        // place. The same animation is shared by the list and by each expanded panel.
        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
            0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

        animation.setDuration(500);
        
        // The message is sent even when the request throws. In that case xml stays null, parsing
        // fails inside the handler, and the handler only dismisses the dialog.
        Thread regThread = new Thread(new Runnable() {
		 	public void run() {
        		try {
        	    	xml = MyHTTPRequest.getRequest("http://feeds.feedburner.com/examplefeed");
				} catch(Exception e) {
				}
	            handler.sendEmptyMessage(0);
	        	}
		});
        regThread.start();

	}


	/**
	 * Builds the item views during SAX parsing rather than collecting plain data. It also holds
	 * the currently expanded item, which the listeners it creates read and replace.
	 */
	private class MySaxXMLHandler extends DefaultHandler {
		StringBuilder elementBuilder = null;
		public ArrayList<View> items;
		private boolean bItem;
		private boolean bCaptureChars;
		private View currItem;
	    private LinearLayout selectedRssItemMore;
	    private LinearLayout selectedRssItemBasic;
	    private ImageButton selectedRssItemImageButton;

		public View channel;
		private Context cont;

		public MySaxXMLHandler(Context c) {
			cont = c;
			bItem = false;
		}

		@Override
		public void startDocument() throws SAXException {
			// items is recreated at the start of each document. The "item" branch of startElement
			// relies on it already existing.
			items = new ArrayList<View>();
		}
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {

			if(localName.equals("channel")) {
				bCaptureChars = false;
			}

			else if (localName.equals("item")) {
                // items.size() is the index this view will have once its end tag appends it, so
                // each listener knows its position in the list.
                currItem = View.inflate(context,R.layout.rss_channel_item,null);
				// Both branches of endElement clear bItem at the end of an item, so this toggle
				// always sets it to true here.
				bItem = !bItem;
				bCaptureChars = false;
            	LinearLayout l = (LinearLayout)currItem.findViewById(R.id.rss_LLayoutMoreInfo);
                l.setVisibility(View.GONE);
                ImageButton b = (ImageButton)currItem.findViewById(R.id.rss_buttonMoreInfo);
                myOnClickListener m = new myOnClickListener(items.size(),
                        (LinearLayout)currItem.findViewById(R.id.rss_LLayoutBasic),
                        (LinearLayout)currItem.findViewById(R.id.rss_LLayoutMoreInfo),
                        b);
                b.setOnClickListener(m);
            	l = null;
            	b=null;
            	m=null;
			}

			else if (bItem && (localName.equals("description") ||
					 		   localName.equals("pubDate") ||
					 		   localName.equals("title"))) {
				// A new builder for each captured element lets text arriving over several
				// characters() calls accumulate for that element only.
				bCaptureChars = true;
				elementBuilder = new StringBuilder();
			}
			else if (bItem) bCaptureChars = false;
			else {
				bItem = false;
				bCaptureChars = false;
			}

		}
		/**
		 * Parses the text with the legacy Date(String) constructor and formats it as weekday, day,
		 * month and four-digit year in Portuguese. getDay counts from 0 for Sunday to index dw,
		 * getMonth counts from 0 to index mo, and getYear counts from 1900. Text that Date cannot
		 * parse throws, and the handler's catch ends the whole load.
		 */
		private String getDatePT(String date) {
			Date d = new Date(date);
			String dw[] = {"Dom","Seg","Ter","Qua","Qui","Sex","Sab"};
			String mo[] = {"Jan","Fev","Mar","Abr","Mai","Jun","Jul","Ago","Set","Out","Nov","Dez"};
			return dw[d.getDay()] + ", " + d.getDate() + " de " + mo[d.getMonth()] + " de " + (d.getYear() + 1900);
		}
		
		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			// Only end tags inside an item are handled. The item's own end tag appends the
			// finished view and closes the item.
			if (bItem) {
				if (localName.equals("item")) {
					bItem = false;
					items.add(currItem);
				}
				else if (localName.equals("description")) {
		            WebView v = (WebView)currItem.findViewById(R.id.wv1);
		            v.setVisibility(View.VISIBLE);
		            // The description is rendered as HTML in the WebView with no base URL.
		            v.loadDataWithBaseURL(null,elementBuilder.toString(),"text/html","utf-8","about:blank");
		            v = null;
	            }
				else if (localName.equals("title")) {
		            TextView tv = (TextView)currItem.findViewById(R.id.rss_item_title);
		            tv.setText(elementBuilder);
		            tv.setVisibility(View.VISIBLE);
		            tv = null;
				}
				else if (localName.equals("pubDate")) {
			        TextView tv =  (TextView)currItem.findViewById(R.id.rss_item_date);
			        tv.setText(
			                getDatePT(elementBuilder.toString()));
					tv.setVisibility(View.VISIBLE);
			        tv = null;
				}
			}
		}

		@Override
		public void characters(char[] chars, int start, int length)
		throws SAXException {
			// SAX may split one element's text across several calls, so the chunks are appended
			// rather than assigned.
			if (bCaptureChars)
				elementBuilder.append(chars, start, length);
		}					
		
	    /**
	     * Captures one item's panels and button plus its list index liPos, which drives the scroll
	     * offset.
	     */
	    private class myOnClickListener implements View.OnClickListener {
	        private int liPos;
	        private LinearLayout llMore;
	        private LinearLayout llBasic;
	        private ImageButton  imageButton;
	        myOnClickListener(int iPos, LinearLayout lBasic, LinearLayout lMore, ImageButton b) {
	        	liPos = iPos;
	        	llMore = lMore;
	        	llBasic = lBasic;
	        	imageButton = b;
	        }
	        public void onClick(View v) {
	        	// Expands this item. Any previously selected item is collapsed and restyled first,
	        	// so only one panel is ever expanded.
	        	if (llMore.getVisibility() == View.GONE) {
	        		if (selectedRssItemBasic != null) {
	                    selectedRssItemMore.setVisibility(View.GONE);
	                    selectedRssItemImageButton.setBackgroundDrawable
	                        (getResources().getDrawable(R.drawable.rss_channel_item_seta_expandir));
	                    selectedRssItemBasic.setBackgroundDrawable
	                        (getResources().getDrawable(R.drawable.rss_channel_item_fundo_nao_ativo));
	        		}
	                selectedRssItemBasic = llBasic;
	        		selectedRssItemMore = llMore;
	                selectedRssItemMore.setVisibility(View.VISIBLE);
	                selectedRssItemMore.startAnimation(animation);
	        		selectedRssItemImageButton = imageButton;
	                selectedRssItemImageButton.setBackgroundDrawable
	                    (getResources().getDrawable(R.drawable.rss_channel_item_seta_retrair));
	                selectedRssItemBasic.setBackgroundDrawable
	                    (getResources().getDrawable(R.drawable.rss_channel_item_fundo_ativo));
	                // Scrolls 50 pixels per index, with 10 extra steps for the last five items.
	                // With totalItems = 20, liPos 16 gives (16+10)*50 = 1300, while liPos 10 gives
	                // 10*50 = 500. ScrollView clamps the offset to its range.
	                sv.scrollTo(0, (liPos > (totalItems - 5)?((liPos + 10) * 50):(liPos * 50)));
	        	} else {
	        		// This branch runs when the clicked panel is expanded. Only the selected panel
	        		// is ever expanded, so collapsing the selection collapses this item.
	        		if (selectedRssItemBasic != null) {
	                    selectedRssItemMore.setVisibility(View.GONE);
	                    selectedRssItemImageButton.setBackgroundDrawable
	                        (getResources().getDrawable(R.drawable.rss_channel_item_seta_expandir));
	                    selectedRssItemBasic.setBackgroundDrawable
	            	        (getResources().getDrawable(R.drawable.rss_channel_item_fundo_nao_ativo));
	        		}
	                selectedRssItemBasic = null;
	        	}
	        }    
	    }  
	}

	/**
	 * Reports zero rows, so a list using it shows nothing. getView inflates list_item once and
	 * tags it with a ViewHolder holding the icon, so recycled views reuse that tag.
	 */
	public static class ListViewAdapter extends BaseAdapter {
	    private LayoutInflater mInflater;
	  
	    public ListViewAdapter(Context c) {
	        mInflater = LayoutInflater.from(c);   
	    }  

	     public int getCount() {
	    	 return 0;
	     }  

	    public Object getItem(int position) {
	        return 1;  
	    }
	    public long getItemId(int position) {
	        return 0;  
	    }	    
	    public View getView(int position, View convertView, ViewGroup parent) {
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.list_item, null);
	            AppSlotBar.ListViewAdapter.ViewHolder holder = new AppSlotBar.ListViewAdapter.ViewHolder();
	            holder.icon = (ImageView)convertView.findViewById(R.id.ImageView01);
	            convertView.setTag(holder);	            
	        } else {
	        	@SuppressWarnings("unused")
				AppSlotBar.ListViewAdapter.ViewHolder holder = (AppSlotBar.ListViewAdapter.ViewHolder)convertView.getTag();
	        }
			return convertView;
	    } 
	}

}
