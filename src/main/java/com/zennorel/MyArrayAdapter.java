/*
 * Binds a list of either java.io.File or FTPFile items to rows showing a type icon, the name, a
 * formatted size and a checkbox tied to the ListView's checked state. Font sizes come from
 * Login.LIST_FONT_SIZE, converted from dp to pixels, and a preference listener registered in the
 * constructor recomputes them or the row height and triggers a rebind. Rows are recycled through
 * ViewHolder. Each bind refreshes the holder's position, so the single click listener created per
 * row always toggles the row's current item.
 */
package com.zennorel;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zennorel.utils.Utils;

import java.io.File;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Items must be File or FTPFile; any other type reaches the FTPFile cast in getView and throws
 * ClassCastException.
 */
public class MyArrayAdapter<F> extends ArrayAdapter<F> {
	
	private float scale;
	private float fontSize;
	private float fontSize2;
	private String rowSize;
	/**
	 * Once set by a listRowSize change it stays true, so every later bind reapplies the chosen
	 * height.
	 */
	private boolean rowSizeChanged;
	
	
	public MyArrayAdapter(Context context, int textViewResourceId, List<F> objects) {
		super(context, textViewResourceId, objects);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		pref.registerOnSharedPreferenceChangeListener(prefListener);
		scale = this.getContext().getResources().getDisplayMetrics().density;
		// Secondary text is 3dp smaller. For example, size 18 at density 1.5 gives 27px and 23px
		// (15*1.5 = 22.5, rounded up).
		fontSize = convertDIP(Login.LIST_FONT_SIZE);
		fontSize2 = convertDIP(Login.LIST_FONT_SIZE - 3);
	}
	
	 @Override
	 public View getView(int position, View convertView, final ViewGroup parent) {
		 String name;
		 String size;
		 boolean isDirectory = false;
		 boolean isLink = false;
		 
		 F item = getItem(position);
		 if(item instanceof File) {
			 File file = (File) item;
			 name = file.getName();
			 if(file.isDirectory()) {
				size = "";	 
				isDirectory = true;
			} else {
				size = Utils.formatSize(file.length());
			}
		 } else {			
			 FTPFile file = (FTPFile) item;
			 name = file.getName();
			 if(file.isDirectory()) {
				size = "";
				isDirectory = true;
			 } else if(file.isSymbolicLink()) {
				size = "";
				isLink = true;
			 } else {
				size = Utils.formatSize(file.getSize());
			 }
		 }
		 
		 LinearLayout view;
		 if (convertView == null) {
	         LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	         view = (LinearLayout) vi.inflate(R.layout.listrow, null);
	         
	         // The initial narrow height comes from Login.ROW_SIZE; the listRowSize preference can
	         // later override it.
	         if("narrow".equals(Login.ROW_SIZE)) {
	        	 AbsListView.LayoutParams p = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, convertDIP(35));
		         view.setLayoutParams(p);
	         }	         	         	         
	         
	         ViewHolder holder = new ViewHolder();
	         
	         holder.text1 = (TextView) view.findViewById(R.id.listrow_text1);
	         holder.text2 = (TextView) view.findViewById(R.id.listrow_text2);
	         holder.dummy = (TextView) view.findViewById(R.id.dummy_text);
	         holder.check = (CheckedTextView) view.findViewById(R.id.check);
	         final ViewHolder holder2 = holder;
	         holder2.check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ListView list = (ListView) parent;
					list.setItemChecked(holder2.pos, !((CheckedTextView)v).isChecked());
					
					if(getContext() instanceof AbstractFileChooser)
						((AbstractFileChooser)getContext()).updateButtons();
				}	
	         });
	         view.setTag(holder);
		 }
		 else {
			 view = (LinearLayout) convertView;
	     }
		 
		 ViewHolder holder = (ViewHolder) view.getTag();
		 TextView text1 = holder.text1;
		 TextView text2 = holder.text2;
		 TextView dummy = holder.dummy;
		 dummy.setVisibility(View.GONE);
		 CheckedTextView check = holder.check;
		 // Updated on every bind because a recycled row keeps its listener, which reads pos when
		 // clicked.
		 holder.pos = position;
		 
		 Drawable icon = view.getResources().getDrawable(R.drawable.unknown);
		 String extension = "";
		 // The extension includes the dot and is taken from the last one, e.g. "a.tar.gz" gives
		 // ".gz". A name with no dot looks up the empty string.
		 if(name.lastIndexOf(".") > -1)
			 extension = name.substring(name.lastIndexOf("."));
		 
		 if(isDirectory) {
			 icon = view.getResources().getDrawable(R.drawable.folder);
			 // The dummy view is shown only for directories and links and hidden for every other
			 // row.
			 dummy.setVisibility(View.VISIBLE);
		 } else if(isLink) {
			 icon = view.getResources().getDrawable(R.drawable.folder_grey);
			 dummy.setVisibility(View.VISIBLE);
		 } else if (LocalFileChooser.TYPE_ICON.containsKey(extension)) {
			 icon = view.getResources().getDrawable(LocalFileChooser.TYPE_ICON.get(extension));
		 }
		 
		 // Copies bounds from the left compound drawable already set in the row layout, so that
		 // layout must define one.
		 icon.setBounds(text1.getCompoundDrawables()[0].getBounds());
		 text1.setCompoundDrawables(icon, null, null, null);
		 
		 text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		 text1.setEllipsize(Login.ELLIPSIZE);
		 text1.setText(name);
		 
		 text2.setText(size);
		 text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize2);		 
		 
		 // Reading the state from the ListView keeps recycled rows from showing the previous
		 // item's check.
		 check.setChecked(((ListView)parent).isItemChecked(position));		
		 
		 if(rowSizeChanged) {
			 int i = "narrow".equals(rowSize) ? convertDIP(35) : AbsListView.LayoutParams.WRAP_CONTENT;
			 AbsListView.LayoutParams p = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, i);
			 view.setLayoutParams(p);
		 }
	         
	     return view;
	 }
	 
	  
	 private SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(
					SharedPreferences sharedPreferences, String key) {
				// respond to preference changes
				if(key.equals("listTextSize") || key.equals("ellipsize")) {
					// The stored size is a string parsed as an integer. The ellipsize key only
					// triggers a rebind, because getView reads Login.ELLIPSIZE directly.
					int fSize = Integer.parseInt(sharedPreferences.getString("listTextSize", "" + Login.LIST_FONT_SIZE));
					MyArrayAdapter.this.fontSize = convertDIP(fSize);
					MyArrayAdapter.this.fontSize2 = convertDIP(fSize - 3);
					notifyDataSetChanged();
				} else if(key.equals("listRowSize")) {
					MyArrayAdapter.this.rowSize = sharedPreferences.getString("listRowSize", "narrow");
					MyArrayAdapter.this.rowSizeChanged = true;
					notifyDataSetChanged();
				}
			}
			
		};
	 
	static class ViewHolder {
		TextView text1;
		TextView text2;
		TextView dummy;
		CheckedTextView check;
		int pos;
	}
	
	/**
	 * Rounds to the nearest pixel, e.g. 35dp at density 2.0 gives 70px.
	 */
	private int convertDIP(int dip) {
		return (int) ((dip * scale) + 0.5f);
	}
}
