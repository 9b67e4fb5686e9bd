/*
 * Supplies ViewPager pages, one per name in images, each showing that image from a local media
 * folder. A page uses the cached file when present; otherwise it shows a placeholder while
 * DownloadImage fetches the file into the same local path, decodes it and swaps it in.
 */
package com.dalraria.mersa;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

public class ImagePagerAdapter extends PagerAdapter
{
	private String[] images;
	private String folder;
	private LayoutInflater inflater;
	private Context context;
	private View view_main;
	
	public ImagePagerAdapter(Context context,String[] images,String folder) 
	{
		this.images = images;
		this.context=context;
		this.folder=folder;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) 
	{
		container.removeView((View) object);
	}

	@Override
	public int getCount() 
	{
		return images.length;
	}
	
	@Override
	public Object instantiateItem(ViewGroup view, int position) 
	{
		// Inflated without attaching, because the pager gets it at index 0 below; the returned
		// view is also the key that isViewFromObject and destroyItem receive.
		view_main = inflater.inflate(R.layout.image_adapter, view,false);
		ImageView im = (ImageView) view_main.findViewById(R.id.image);
		// An empty name leaves the ImageView as the layout defines it and starts no download.
		if(images[position].length()>0) {
			File f=mediaFile(images[position]);
			if(f==null)
				im.setImageResource(R.drawable.pic_large);
			else if(f.exists())
				im.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
			else if(!f.exists()) {
				im.setImageResource(R.drawable.pic_large);
				DownloadImage d=new DownloadImage(im);
				d.execute(new String[]{images[position]});
			}
		}
		view.addView(view_main,0);
		return view_main;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) 
	{
		// instantiateItem returns the page view itself as its key, so matching is plain equality.
		return view.equals(object);
	}

	private File mediaFile(String name)
	{
		// A folder of store maps to adver and any other value to news; for the name "../x.png" the
		// canonical path leaves base, so null is returned, as on an IOException.
		File base=new File(Main.MEDIA_PATH+(folder.equals("store")?"/adver":"/news"));
		File f=new File(base.getPath()+"/"+name);
		try {
			if(!f.getCanonicalPath().startsWith(base.getCanonicalPath()+File.separator))
				return null;
		}
		catch(IOException e) {
			return null;
		}
		return f;
	}
	
	//***********************************************************************************

	private class DownloadImage extends AsyncTask<String, Integer, Bitmap> 
	{
		private ImageView im;

		public DownloadImage(ImageView im)
		{
			this.im=im;
		}
		
		@Override
		protected Bitmap doInBackground(String... input) 
		{
			Bitmap bitmap=null;
			
			// Returning null makes onPostExecute keep the placeholder.
			if(context==null || !Routins.isNetworkAvailable(context))
				return null;

			File f=mediaFile(input[0]);
			if(f==null)
				return null;

			//*** download file
			Routins.downloadFile(context,Main.MAIN_URL+"/images/"+folder+"/"+input[0],f.getAbsolutePath());
			//***
			
			bitmap=BitmapFactory.decodeFile(f.getAbsolutePath());
			
			return(bitmap);
		}
		
		@Override
		protected void onPostExecute(Bitmap result) 
		{
			if(context!=null && result!=null)
			{
				im.setImageBitmap(result);			
			}
		}
	}
}
