/*
 * Binds the public sublist_array to a list view. Callers fill that list directly, and the adapter
 * reads it for every count and bind. Each new row inflates sublist_row once and caches its title
 * and icon views in a holder stored as the view's tag, so recycled views skip the lookups.
 */
package com.dalraria.mersa;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SublistAdapter extends BaseAdapter{

	public List<Sublist> sublist_array=new ArrayList<Sublist>(0);	
	private Context context;
	private LayoutInflater inflater;

	public SublistAdapter(Context context) {
		super();
		this.context=context;
		inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
	}

	@Override
	public int getCount() {
		return sublist_array.size();
	}

	@Override
	public Object getItem(int position) {
		return sublist_array.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, so ids change if the list is reordered.
		return position;
	}

	private class SublistHolder{
		TextView txt_title=null;
		ImageView img_icon=null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Sublist sublist=sublist_array.get(position);
		View v=convertView;
		SublistHolder holder;

		if(convertView==null){
			holder=new SublistHolder();

			v=inflater.inflate(R.layout.sublist_row, null);
			holder.txt_title=(TextView)v.findViewById(R.id.txt_title);
			holder.img_icon=(ImageView)v.findViewById(R.id.img_icon);

			// Applied only when a view is inflated; recycled views already carry the font.
			Routins.setFont(context, holder.txt_title);
			v.setTag(holder);
		}else{
			holder=(SublistHolder) v.getTag();
		}

		holder.txt_title.setText(sublist.title);
		if(sublist.icon!=null){
			holder.img_icon.setImageBitmap(sublist.icon);
		}else{
			// A fallback image is always set, so a recycled row never keeps the previous row's
			// bitmap when this item has no icon.
			holder.img_icon.setImageResource(R.drawable.pic_large);
		}

		return v;
	}

}
