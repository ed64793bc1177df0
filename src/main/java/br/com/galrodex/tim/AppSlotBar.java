/*
 * An activity that shows a vertical list of five icons repeated many times and starts it near the
 * middle, so the list seems endless in both directions. When scrolling stops or a key is pressed,
 * adjustList moves the selection back into the middle block with the same icon phase, so an icon
 * lines up with the top. A tap on any row opens the entry for the item after the first visible
 * one. If its cls slot is set, it starts an activity. Otherwise it opens its URL. lv and c are
 * static so that the static click listener can reach them, and they hold the most recently created
 * activity.
 */
package br.com.galrodex.tim;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

public class AppSlotBar extends Activity implements AbsListView.OnScrollListener, View.OnKeyListener {
		  
	  private LayoutInflater mInflater;
	  private ImageView iv[];
	  private static ListView lv;
	  private static Context c;
	  View absL;
	  boolean bAdjust;
	  int scrollDir;
	  
	  /**
	   * images, cls and urls are parallel arrays, indexed by a row's position modulo
	   * images.length, so all three must keep the same length.
	   */
	  private static int[] images = {R.drawable.app_slot_bar_item_tim_wap_sem_label,
	  								 R.drawable.item_tim_noticias,
		  							 R.drawable.app_slot_bar_item_tim_music_store_sem_label,
		  							 R.drawable.app_slot_bar_item_tim_esportes_sem_label,
	  								 R.drawable.app_slot_bar_item_tim_games_sem_label,
	  								};
	  
	  private static Class[] cls = {
		  null,
		  null,
		  null,
		  null,
		  null,
	  };
	  
	  private static String[] urls = {
	  		"http://wap.operator.example",
	  		"http://wap.partner.example/page/17?origem=BOX",
	  		"http://wap.operator.example/wml/redirect/musicas.xhtml",
	  		"http://wap.operator.example/wml/redirect/esportes.xhtml",
	  		"http://wap.operator.example/wml/redirect/jogos.xhtml"
	  };
	  
	  public static class ListViewAdapter extends BaseAdapter {
	    private Context mContext;
	    private LayoutInflater mInflater;
	    private myOnClickListener ocl;
	    
	    public ListViewAdapter(Context c) {
	      super();
	      mContext = c;
          mInflater = LayoutInflater.from(c);
	      ocl = new myOnClickListener();
	    }

		@Override
		public int getCount() {
			// With 5 icons this gives 125 rows, which is the same five-icon cycle repeated 25
			// times.
			return images.length*25;
		}

		@Override
		public Object getItem(int position) {
			return 1;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
	        ViewHolder holder;
	        if (convertView == null) {

	            convertView = mInflater.inflate(R.layout.list_item, null);
	            holder = new ViewHolder();
	            holder.icon = (ImageView) convertView.findViewById(R.id.ImageView01);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        // The icon comes from the position modulo the cycle, e.g. row 7 shows images[2].
	        holder.icon.setImageResource(images[position%images.length]);
	        
			convertView.setOnClickListener(ocl);
			return convertView;
		}
	    static class ViewHolder {
	        ImageView icon;
	    }
	  }
	  
	  private static class myOnClickListener implements View.OnClickListener {
		  public void onClick(View v) {
			  int imgs = images.length;
			  // The tapped view is not used. The slot is the row after the first visible one, e.g.
			  // first visible 10 gives (10+1)%5 = 1.
			  int pos = (lv.getFirstVisiblePosition()+1)%imgs;
			  if (cls[pos] != null) {
				  Intent i = new Intent();
				  // The class stored in cls is only tested for null. The activity started is
				  // always the one named lojas.
				  i.setClassName("br.com.galrodex.tim", "br.com.galrodex.tim.lojas");
				  c.startActivity(i);
			  } else if (urls[pos] != null) {
				  Intent defineIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urls[pos]));
				  c.startActivity(defineIntent);				  
			  }
		  }
	  }
	  
	  public void onScroll(AbsListView v, int i0, int i1, int i2) {
	  }
	  
	  public void onScrollStateChanged(AbsListView l, int s) {
		  // Snapping waits for idle so it does not fight a fling that is still in progress.
		  if (s == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			  bAdjust = true;
			  adjustList(0);
		  }
	  }

	  /** Called when the activity is first created. */
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		  
		  // The static context is replaced by each new instance, and the click listener starts
		  // activities from it.
		  c = this;
		  setContentView(R.layout.app_slot_bar);

		  iv = new ImageView[3];
		  
		  lv = (ListView) this.findViewById(R.id.ListView01);
		  lv.setAdapter(new ListViewAdapter(this));
		  lv.setOnScrollListener(this);
		  		  
		  // 125/2 = 62 puts the start in the middle, leaving room to scroll both ways.
		  lv.setSelection(lv.getCount()/2);
		  absL = this.findViewById(R.id.AbsoluteLayout01);
		  
		  lv.setOnKeyListener(this);
		  bAdjust = false;
	  }
	  
	  private void adjustList(int inc) {
		  int imgs = images.length;
		  // y is 1 when the top row has scrolled more than half its height out of view, so the
		  // snap moves forward, e.g. height 80 and top -50 gives y = 1.
		  int y = (Math.abs(lv.getChildAt(0).getTop()) > lv.getChildAt(0).getHeight()/2)?1:0;
		  // The base is (125/10)*5 = 60, a multiple of 5 near the middle, and the first visible
		  // phase is added to it. E.g. first visible 93 gives 60 + 3 + y + inc, which shows the
		  // same icon as row 93.
		  lv.setSelection(((int)Math.floor(lv.getCount()/(imgs*2)))*(imgs) + lv.getFirstVisiblePosition() % imgs + y + inc);          
		  lv.setVisibility(View.VISIBLE);		  
	  }
	  
	  public boolean onKey(View v, int keyCode, KeyEvent event) {
		  int inc=0;
		  if (event.getAction() != KeyEvent.ACTION_DOWN)
			  return false;
		  
		  // The list is hidden while it jumps, and adjustList shows it again.
		  lv.setVisibility(View.INVISIBLE);
		  
		// The Up key snaps 2 rows further than any other key.
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
			inc = 2;
		
		adjustList(inc);

		// Returning false lets the ListView still apply its own handling of the key.
		return false;
	  }
	  
}
