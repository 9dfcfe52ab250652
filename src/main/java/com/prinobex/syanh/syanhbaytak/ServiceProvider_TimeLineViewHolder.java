/*
 * View holder for one timeline row. It caches the date text, message text and marker views, and
 * shapes the marker's connecting line from the view type the adapter computes for the row's
 * position.
 */
package com.prinobex.syanh.syanhbaytak;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.vipulasri.timelineview.TimelineView;

public class ServiceProvider_TimeLineViewHolder extends RecyclerView.ViewHolder {
    TextView mDate;
    TextView mMessage;
    TimelineView mTimelineView;

    public ServiceProvider_TimeLineViewHolder(View itemView, int viewType) {
        super(itemView);
        mDate = itemView.findViewById(R.id.text_timeline_date);
        mMessage = itemView.findViewById(R.id.text_timeline_title);
        mTimelineView = itemView.findViewById(R.id.time_marker);
        // Line segments are drawn according to viewType, so a row's line shape is fixed when its
        // holder is created.
        mTimelineView.initLine(viewType);
    }
}
