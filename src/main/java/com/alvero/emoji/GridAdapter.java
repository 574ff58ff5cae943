/*
 * Binds a list of Emotion items to square grid cells, each iconWidth pixels on a side. Each cell
 * shows a thumbnail decoded from the local file path in thumb, and a list position also serves as
 * the item id.
 */
package com.alvero.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alvero.emoji.model.Emotion;

import java.util.List;

public class GridAdapter extends BaseAdapter {
	private Context context;
	private List<Emotion> list;
	private LayoutInflater mInflater;
	private int imgWidth, imgHeight;
	
	public GridAdapter(Context c, List<Emotion> list,int iconWidth) {
		this.context = c;
		this.list = list;
		mInflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		imgWidth = iconWidth;
		imgHeight = iconWidth;
	}
	@Override
	public int getCount() { 
	  return list .size(); 
	}
	@Override 
	public Object getItem(int index) { 
	  return list.get(index);
	}
	@Override 
	public long getItemId(int index) { 
	  return index;
	}
	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		
		Emotion info = list.get(index);
	    // The emotion id tag and the cell size are set only when a cell is first inflated, so a
	    // recycled cell keeps the tag it got at that time.
	    if(convertView == null) {
	    	convertView = mInflater.inflate(R.layout.emotion_item, null);
	    	convertView.setTag(info.id);
	    	RelativeLayout rl = (RelativeLayout)convertView.findViewById(R.id.emotion_item);
	    	AbsListView.LayoutParams lp = new AbsListView.LayoutParams(imgWidth,imgHeight);
	    	rl.setLayoutParams(lp);
	    }
	    ImageView thumb = (ImageView)convertView.findViewById(R.id.emotion_item_thumb);
	    // Decoding runs on the UI thread for every bind; if the file cannot be decoded, the bitmap
	    // is null and the thumbnail is cleared.
	    Bitmap bitmap = BitmapFactory.decodeFile(info.thumb);
	    thumb.setImageBitmap(bitmap);
	    return convertView;
	}

}
