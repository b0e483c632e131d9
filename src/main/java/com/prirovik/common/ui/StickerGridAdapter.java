/*
 * Supplies sticker thumbnails to a grid by decoding PNG files from the app's assets into recycled
 * ImageViews. Group 0 reads file names from EditorActivity's static recent list, and any other
 * group builds a numbered path and takes its count from EditorActivity's static per-group array.
 * getCount and getView both read groupIndex, so after setGroupIndex they only agree once the grid
 * is refreshed, because the adapter triggers no refresh itself.
 */
package com.prirovik.common.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.prirovik.video.emoji.EditorActivity;
import com.prirovik.video.emoji.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * @description 贴图Gridview的adapter
 */
public class StickerGridAdapter extends BaseAdapter {

	int groupIndex = 0; //  1 ~ max ; 0 = recent group.
	private Context mContext;

	public StickerGridAdapter(Context context) {
		this.mContext = context;
	}

	public StickerGridAdapter(Context context, int groupIndex) {
		this(context);
		this.groupIndex = groupIndex;
	}

	public void setGroupIndex(int groupIndex) {
		this.groupIndex = groupIndex;
	}

	@Override
	public int getCount() {
		// Group N reads its count from slot N-1, so a groupIndex past the array length throws
		// here.
		return groupIndex == 0 ? EditorActivity.recentStickerList.size() : EditorActivity.stickerCountOfGroup[groupIndex - 1];
	}

	@Override
	public Object getItem(int position) {
		// Position serves as both item and id, because getView derives the file name from position
		// alone.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled view carries its ViewHolder as a tag, so findViewById runs once per inflated
		// cell.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_sticker, null);
			holder = new ViewHolder();
			holder.mItemImageView = (ImageView) convertView.findViewById(R.id.item_image_view);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String fname;
		if (groupIndex == 0) {
			fname = EditorActivity.recentStickerList.get(position);
		} else {
			// Asset numbering is 1-based: groupIndex 2 at position 0 gives
			// "images/sticker/s2/s2_1.png".
			fname = "images/sticker/s" + groupIndex + "/s" + groupIndex + "_" + (position + 1) + ".png";
		}
		// Try-with-resources closes the stream. An IOException is swallowed, so a recycled cell
		// keeps the bitmap it showed before.
		try (InputStream stickerStream = mContext.getAssets().open(fname)) {
			holder.mItemImageView.setImageBitmap(BitmapFactory.decodeStream(stickerStream));
		} catch (IOException e) {
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView mItemImageView;
	}
}
