/*
 * Feeds a Gallery one ImageView per screenshot url, each sized to the width and height given when
 * the adapter was built, and filled in the background by the adapter's ImageLoader. The url list
 * is read on every call, so its current size is the item count.
 */
package com.dalvimex.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.dalvimex.app.R;
import com.google.android.imageloader.ImageLoader;

import java.util.ArrayList;

/**
 * One screenshot per url, each at the given size, loaded through ImageLoader.
 */
@SuppressWarnings("deprecation")
public class GalleryAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<String> urls;
	private int width, height;
	/**
	 * One loader per adapter, shared by every view the adapter makes.
	 */
	private ImageLoader imageLoader = new ImageLoader();

	public GalleryAdapter(Context context, ArrayList<String> urls, int width, int height) {
		this.context = context;
		this.urls = urls;
		this.width = width;
		this.height = height;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call makes a new view and ignores convertView, so every shown position binds its
		// url again.
		ImageView image = new ImageView(context);
		image.setLayoutParams(new Gallery.LayoutParams(width, height));
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageLoader.bind(image, urls.get(position), new ImageLoader.Callback() {
			@Override
			public void onImageLoaded(ImageView view, String url) {
			}

			@Override
			public void onImageError(ImageView view, String url, Throwable error) {
				// On a load error the view shows the notavailable drawable. A successful load
				// needs no extra step, which is why onImageLoaded is empty.
				view.setImageResource(R.drawable.notavailable);
			}
		});
		return image;
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object getItem(int position) {
		return urls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
