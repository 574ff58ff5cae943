/*
 * Feeds a grid of emotion thumbnails. Each cell is inflated at a fixed square size, tagged with
 * the item's id and its thumbnail URL, and filled from BaiduImageLoader. A cached drawable is
 * shown at once. Otherwise the loader's callback later searches the stored GridView for the URL
 * tag, so setData must be given the grid this adapter is attached to.
 */
package com.alvero.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.alvero.emoji.imageloader.BaiduImageLoader;
import com.alvero.emoji.model.Emotion;

import java.util.List;

public class BaiduGridAdapter extends BaseAdapter {

	private List<Emotion> list;
	private LayoutInflater mInflater;
	private Context context;
	private BaiduImageLoader asyncImageLoader;
	
	private int imgWidth;
	private int imgHeight;
	
	private GridView gridView;
	
	public void setData(List<Emotion> list,GridView gridview)
	{
		this.list = list;
		this.gridView = gridview;
		this.notifyDataSetChanged();
	}
	
	
	public BaiduGridAdapter(Context c, List<Emotion> list, GridView gridview,int iconWidth) {
		context = c;
		asyncImageLoader = new BaiduImageLoader();
		this.gridView = gridview;

		this.list = list;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imgWidth = iconWidth;
		// Cells are square, with both sides set to iconWidth.
		imgHeight = iconWidth;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Emotion info = list.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.emotion_item,null);
			// The cell's tag is the emotion id, which FloatSearch.selectEmotion reads back as an
			// Integer. Layout params are set only on inflation, so recycled cells keep the size
			// they were given then.
			convertView.setTag(info.id);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(imgWidth, imgHeight);
			convertView.setLayoutParams(lp);
		} else {
			convertView.setTag(info.id);
		}
		ImageView thumb = (ImageView) convertView.findViewById(R.id.emotion_item_thumb);
		// The URL tag is what the load callback looks up. A recycled cell retagged for another
		// item is no longer found by the old URL, so a late image never lands in the wrong cell.
		thumb.setTag(info.thumb);
        ImageView vipmask = (ImageView) convertView.findViewById(R.id.emotion_item_vipmask);
        // Every cell gets the vip0 mask, and the model's viplevel is reset to 0 each time it is
        // bound.
        vipmask.setImageResource(R.drawable.vip0);
        info.viplevel = 0;
		
		Drawable cachedImage = asyncImageLoader.loadDrawable(info.thumb,new BaiduImageLoader.ImageCallback() {
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				View view = gridView.findViewWithTag(imageUrl);
				if (view != null) {
					ImageView imageView = (ImageView) view.findViewById(R.id.emotion_item_thumb);
					if (imageView != null) {
						if(imageDrawable!=null)
						{
							imageView.setImageDrawable(imageDrawable);
						}else{
							imageView.setImageResource(R.drawable.icon);
						}						
					}
				}
			}
		});

		if (cachedImage != null) {
			thumb.setImageDrawable(cachedImage);
		} else {
			// A recycled cell drops the previous item's image until this one's arrives.
			thumb.setImageDrawable(null);
		}

		return convertView;
	}

}
