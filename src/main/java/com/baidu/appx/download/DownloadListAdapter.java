/*
 * Expandable list adapter with two fixed groups: group 0 shows the active downloads and group 1
 * the completed ones. Both are read from the caller's lists as they stand at each call. Group
 * headers are built in code once per recycled view and reused through a view holder. Child rows
 * are DownloadItemView instances bound to one AppInfo each. The adapter-wide expanded flag,
 * flipped by toggleExpanded, is passed to every row when it binds.
 */
package com.baidu.appx.download;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.appx.view.DownloadItemView;

import java.util.List;

public final class DownloadListAdapter extends BaseExpandableListAdapter {

	private List<AppInfo> activeItems;
	private List<AppInfo> completedItems;
	private Context context;

	/**
	 * Not tied to either group's open or closed state; it only changes how rows bind.
	 */
	private boolean expanded = false;

	public DownloadListAdapter(Context context, List<AppInfo> activeItems,
			List<AppInfo> completedItems) {
		this.context = context;
		this.activeItems = activeItems;
		this.completedItems = completedItems;
	}

	public final boolean isExpanded() {
		return expanded;
	}

	/**
	 * notifyDataSetChanged makes the list rebind its rows, so each row receives the new flag.
	 */
	public final void toggleExpanded() {
		expanded = !expanded;
		notifyDataSetChanged();
	}

	@Override
	public final int getGroupCount() {
		return 2;
	}

	/**
	 * A null list counts as 0 children, so its header shows a count of 0 and no rows are
	 * requested.
	 */
	@Override
	public final int getChildrenCount(int groupPosition) {
		int result = 0;
		if (groupPosition == 0) {
			if (activeItems != null) result = activeItems.size();
		} else {
			if (completedItems != null) result = completedItems.size();
		}
		return result;
	}

	@Override
	public final Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public final Object getChild(int groupPosition, int childPosition) {
		AppInfo result = null;
		if (groupPosition == 0) {
			if (activeItems != null)
				result = activeItems.get(childPosition);
		} else {
			if (completedItems != null)
				result = completedItems.get(childPosition);
		}
		return result;
	}

	@Override
	public final long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Ids are plain positions, which is why hasStableIds is false: a row's id changes whenever an
	 * item ahead of it is added or removed.
	 */
	@Override
	public final long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public final boolean hasStableIds() {
		return false;
	}

	@Override
	public final View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		final GroupViewHolder holder;
		// Builds the header once per recycled view: a vertical layout holding a row with the arrow
		// and the title, then a divider. The holder stored in the tag lets reused views skip this
		// construction.
		if (convertView == null) {
			holder = new GroupViewHolder();
			LinearLayout layout = new LinearLayout(context);
			convertView = layout;
			// The header height is 32 dp, converted to pixels by DensityUtil.
			convertView
					.setLayoutParams(new AbsListView.LayoutParams(
							LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 32)));
			convertView.setBackgroundColor(Theme.Colors.colorLightGray);
			layout.setGravity(Gravity.CENTER_VERTICAL);

			layout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout row = new LinearLayout(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.setMargins(DensityUtil.dip2px(context, 16), DensityUtil.dip2px(context, 4), 0, DensityUtil.dip2px(context, 4));
			row.setLayoutParams(lp);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			
			{
				holder.arrowView = new ImageView(context);

				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
						DensityUtil.dip2px(context, 12),  DensityUtil.dip2px(context, 12));
				holder.arrowView.setScaleType(ImageView.ScaleType.FIT_XY);
				holder.arrowView.setLayoutParams(lp1);
				row.addView(holder.arrowView);
			}

			{
				holder.titleView = new TextView(context);

				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp1.leftMargin = DensityUtil.dip2px(context, 8);
				holder.titleView.setLayoutParams(lp1);
				holder.titleView.setTextSize(16);
				holder.titleView.setTextColor(Theme.Colors.colorTextLight);

				row.addView(holder.titleView);
			}

			layout.addView(row);
			{
				View divider = new View(context);
				divider.setBackgroundColor(Theme.Colors.colorDivider);
				// The divider is 1 pixel high, not 1 dp.
				divider
						.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
								1));
				
				layout.addView(divider);
			}
			
			convertView.setTag(holder);

		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}

		// Titles show the live child count, e.g. three active items give a title ending in ( 3 ).
		if (groupPosition == 0) {
			holder.titleView.setText(String.format("下载正在进行 ( %s )", getChildrenCount(0)));
		} else {
			holder.titleView.setText(String.format("下载已完成  ( %s )", getChildrenCount(1)));
		}

		// The arrow follows the group's own expansion as reported by the list, not the adapter's
		// expanded flag.
		holder.arrowView.setImageDrawable(DrawableLoader.loadDrawable(context, ServiceManager.getSdkConfig().getTheme(), isExpanded ? "arrow_down.png" : "arrow_right.png"));

		return convertView;
	}

	@Override
	public final View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// New rows fill the list width; recycled rows keep their existing view.
		if (convertView == null) {
			convertView = new DownloadItemView(context);
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		
		DownloadItemView item = (DownloadItemView) convertView;
		// Clears whatever the previous item bound, because the view may be recycled from another
		// position.
		item.reset();
		
		AppInfo appInfo = null;
		if (groupPosition == 0) {
			appInfo = activeItems.get(childPosition);
		} else {
			appInfo = completedItems.get(childPosition);
		}
		// The group position tells the row which list the item came from.
		item.bindMode(appInfo, groupPosition, expanded);
		// A new RetryClickListener pairing this adapter with the row is attached on every bind.
		item.getActionView().setExtraListener(new RetryClickListener(this, item));
		// The tag is overwritten on each bind, so it always holds the id of the item currently
		// shown.
		convertView.setTag(appInfo.id);
		
		return convertView;
	}

	@Override
	public final boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	static final class GroupViewHolder {
		TextView titleView;
		ImageView arrowView;
	}
}
