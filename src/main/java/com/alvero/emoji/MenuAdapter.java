/*
 * Binds MenuItem entries to fixed-height rows that fill the parent's width, highlighting the row
 * at curPos in white and the others in yellow. setData swaps the list and setSelectedIndex moves
 * the highlight; both call notifyDataSetChanged so the attached view redraws. Each row carries its
 * item's packageId as its tag, and a "+" title gets 30sp text instead of 16sp.
 */
package com.alvero.emoji;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvero.emoji.model.MenuItem;

import java.util.List;

public class MenuAdapter extends BaseAdapter {
	private Context context;
	private List<MenuItem> list;
	private LayoutInflater mInflater;
	private int MenuItemHeight;
	private int curPos;//当前选择
	
	public MenuAdapter(Context c, List<MenuItem> list,int itemHeight) {
		this.context = c;
		this.list = list;
		mInflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		MenuItemHeight = itemHeight;
		// The first row starts highlighted; an index outside the list highlights no row.
		curPos = 0;
	}
	
	public void setData(List<MenuItem> list)
	{
		this.list = list;
		this.notifyDataSetChanged();
	}
	
	public void setSelectedIndex(int c)
	{
		this.curPos = c;
		this.notifyDataSetChanged();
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
		
		MenuItem info = list.get(index);
	    if(convertView == null)
	    {
	    	convertView = mInflater.inflate(R.layout.menu_item, null);
	    	RelativeLayout rl = (RelativeLayout)convertView.findViewById(R.id.menuitem);
		    // The height is set once per inflated row and comes from the itemHeight given to the
		    // constructor.
		    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,MenuItemHeight);//为 AbsListView.LayoutParams
		    rl.setLayoutParams(lp);
	    }
	    
		// The tag, background and title are set on every bind, unlike the layout params, so a
		// recycled row always reflects the item at index.
		convertView.setTag(info.packageId);
		
		if (index == curPos) { //被选择了
			convertView.setBackgroundColor(Color.WHITE);
	    } else {
	    	convertView.setBackgroundColor(Color.rgb(255, 212, 63));
	    }
		
	    //设置标题样式
	    TextView title = (TextView)convertView.findViewById(R.id.menuitem_title);
	    title.setText(info.title);
	    // The title must not be null, or equals throws.
	    if(info.title.equals("+"))
	    {
	    	title.setTextSize(30);
	    }
	    else
	    {
	    	title.setTextSize(16);
	    }
	    
	    return convertView;
	}

}
