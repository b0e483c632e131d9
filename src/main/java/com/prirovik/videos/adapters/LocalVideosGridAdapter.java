/*
 * Feeds a sticky-header grid with LocalVideo items: setData swaps in the list, getView builds
 * fixed-height tiles with a cycling background and a Glide-loaded thumbnail, and getHeaderId and
 * getHeaderView group items by the header fields each LocalVideo carries. Tile height is worked
 * out once, in the constructor.
 */
package com.prirovik.videos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.prirovik.videos.R;
import com.prirovik.videos.beans.LocalVideo;
import com.prirovik.videos.utils.ScreenUtils;

import java.util.List;

public class LocalVideosGridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

	private Context context;
	private LayoutInflater inflater;

	private List<LocalVideo> localVideos;
	/**
	 * Eight placeholder colours, cycled by position, shown behind a tile until its thumbnail
	 * loads.
	 */
	private int[] backgrounds = new int[] {
			R.drawable.main_video_item_bg_color_one,
			R.drawable.main_video_item_bg_color_two,
			R.drawable.main_video_item_bg_color_three,
			R.drawable.main_video_item_bg_color_four,
			R.drawable.main_video_item_bg_color_five,
			R.drawable.main_video_item_bg_color_six,
			R.drawable.main_video_item_bg_color_seven,
			R.drawable.main_video_item_bg_color_eight,
	};

	private int itemSize;
	private int margin;

	public LocalVideosGridAdapter(Context context){
		this.context = context;
		inflater = LayoutInflater.from(context);

		int screenWidth = ScreenUtils.getScreenWidth(context);
		margin = context.getResources().getDimensionPixelOffset(R.dimen.my_video_grid_margin);
		// Two tiles and three margins share the width: a 1080 px screen with a 20 px margin gives
		// (1080 - 60) / 2 = 510 px.
		itemSize = (screenWidth - 3 * margin) / 2;
	}

	public void setData(List<LocalVideo> localVideos){
		this.localVideos = localVideos;
		notifyDataSetChanged();
	}

	/**
	 * Items sharing a header id sit under one header; LocalVideosLoader sets the id to the
	 * folder's place in its ordering.
	 */
	@Override
	public long getHeaderId(int position) {
		return getItem(position).getHeaderId();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder viewHolder;

		if (convertView == null){
			convertView = inflater.inflate(R.layout.local_videos_header, parent, false);
			viewHolder = new HeaderViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (HeaderViewHolder) convertView.getTag();
		}

		// Header content comes from the item at that position, so every item in a group carries
		// the same icon and name.
		LocalVideo localVideo = getItem(position);
		viewHolder.icon.setImageResource(localVideo.getHeaderIcon());
		viewHolder.name.setText(localVideo.getHeaderName());

		return convertView;
	}

	@Override
	public int getCount() {
		// Zero until setData has supplied a list.
		return (localVideos == null) ? 0 : localVideos.size();
	}

	@Override
	public LocalVideo getItem(int position) {
		return localVideos.get(position);
	}

	/**
	 * Ids are positions, so they do not follow an item when the list is replaced.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ItemViewHolder viewHolder;

		if (convertView == null){
			convertView = inflater.inflate(R.layout.my_videos_grid_item, viewGroup, false);
			ViewGroup.LayoutParams params = convertView.getLayoutParams();
			// Height is set only on first inflation; a recycled view keeps it.
			params.height = itemSize;
			convertView.setLayoutParams(params);

			viewHolder = new ItemViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ItemViewHolder) convertView.getTag();
		}


		LocalVideo localVideo = getItem(position);

		// Position 10 uses index 10 % 8 = 2, the third colour.
		int index = position % backgrounds.length;
		viewHolder.image.setBackgroundResource(backgrounds[index]);
		// Clearing the image first stops a recycled tile showing its previous thumbnail while the
		// new one loads.
		viewHolder.image.setImageResource(android.R.color.transparent);
		Glide.with(context)
				.load("file://" + localVideo.getThumbnail())
				.crossFade()
				.into(viewHolder.image);

		return convertView;
	}

	class ItemViewHolder {
		public ImageView image;
		public ItemViewHolder(View itemView){
			image = (ImageView) itemView.findViewById(R.id.image);
		}
	}

	class HeaderViewHolder {
		public ImageView icon;
		public TextView name;
		public HeaderViewHolder(View headerView){
			icon = (ImageView) headerView.findViewById(R.id.icon);
			name = (TextView) headerView.findViewById(R.id.name);
		}
	}
}
