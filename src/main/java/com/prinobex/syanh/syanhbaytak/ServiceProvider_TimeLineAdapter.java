/*
 * RecyclerView adapter that shows a list of TimeLineModel entries as a vertical timeline.
 * getItemViewType asks TimelineView to classify each row by its position and the list size. That
 * value reaches ServiceProvider_TimeLineViewHolder, which shapes the row's line. onBindViewHolder
 * then picks the marker from the entry's status and shows or hides the date.
 */
package com.prinobex.syanh.syanhbaytak;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.vipulasri.timelineview.TimelineView;

import java.util.List;
import java.util.Locale;

public class ServiceProvider_TimeLineAdapter extends RecyclerView.Adapter<ServiceProvider_TimeLineViewHolder> {

    private List<TimeLineModel> mFeedList;
    /**
     * Set only in onCreateViewHolder, so onBindViewHolder and getLocal depend on a holder having
     * been created first.
     */
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    public ServiceProvider_TimeLineAdapter(List<TimeLineModel> feedList)
    {
        mFeedList = feedList;
    }

    @Override
    public int getItemViewType(int position) {
        // Depends on both position and item count, so the first and last rows (and a single-item
        // list) can draw their line ends differently from middle rows.
        return TimelineView.getTimeLineViewType(position,getItemCount());
    }

    @Override
    public ServiceProvider_TimeLineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();

        mLayoutInflater = LayoutInflater.from(mContext);
        View view = mLayoutInflater.inflate(R.layout.serviceprovider_item_timeline, parent, false);
        return new ServiceProvider_TimeLineViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ServiceProvider_TimeLineViewHolder holder, int position) {
        TimeLineModel timeLineModel = mFeedList.get(position);

        // INACTIVE uses a gray inactive marker and ACTIVE a primary-coloured active marker; any
        // other status uses the default marker tinted with the primary colour.
        if (timeLineModel.getStatus() == OrderStatus.INACTIVE) {
            holder.mTimelineView.setMarker(VectorDrawableUtils.getDrawable(mContext, R.drawable.ic_marker_inactive, android.R.color.darker_gray));
        } else if (timeLineModel.getStatus() == OrderStatus.ACTIVE) {
            holder.mTimelineView.setMarker(VectorDrawableUtils.getDrawable(mContext, R.drawable.ic_marker_active, R.color.colorPrimary));
        } else {
            holder.mTimelineView.setMarker(ContextCompat.getDrawable(mContext, R.drawable.ic_marker), ContextCompat.getColor(mContext, R.color.colorPrimary));
        }
        // An empty date sets the view to GONE, so the row takes no space for it; a non-empty date
        // makes the view visible again for a reused holder.
        if (!timeLineModel.getDate().isEmpty()) {
            holder.mDate.setVisibility(View.VISIBLE);
            holder.mDate.setText(timeLineModel.getDate());
        } else {
            holder.mDate.setVisibility(View.GONE);
        }

        holder.mMessage.setText(timeLineModel.getMessage());
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, giving 0 rows.
        return (mFeedList != null ? mFeedList.size() : 0);
    }
    public String getLocal(){
        String checklanguage = Locale.getDefault().getLanguage();
        SharedPreferences prefs = mContext.getSharedPreferences("settings",Context.MODE_PRIVATE);
        String language = prefs.getString("My_Lang",checklanguage);
        return language;
    }
}
