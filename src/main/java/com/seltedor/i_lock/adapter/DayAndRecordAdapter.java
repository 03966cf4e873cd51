/*
 * Lists days of records as expandable rows, each holding a nested RecyclerView of that day's
 * records driven by RecordAdapter. Each row shows a formatted date, tagged as today or yesterday
 * when it matches, and always starts collapsed. Tapping the row toggles the nested list and its
 * arrow icon. A tap on a nested record comes back through onChildClick with the row position,
 * which is turned into the matching DayAndRecord and passed with the record to the OnItemClick
 * given at construction.
 */
package com.seltedor.i_lock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.seltedor.i_lock.R;
import com.seltedor.i_lock.data.object.DayAndRecord;
import com.seltedor.i_lock.data.object.Record;
import com.seltedor.i_lock.util.TimeUtil;

import java.util.Calendar;
import java.util.List;

public class DayAndRecordAdapter extends RecyclerView.Adapter<DayAndRecordAdapter.ViewHolder>
        implements RecordAdapter.OnChildClick {

    /**
     * Shared by every nested record list, so record rows that leave one day's list can be reused
     * in another day's list.
     */
    private RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
    private Context context;
    private List<DayAndRecord> dayAndRecordList;
    /**
     * Receives each record tap together with the day it belongs to, and is called on every child
     * tap, so it must not be null.
     */
    private OnItemClick onItemClick;
    
    public DayAndRecordAdapter(Context context, List<DayAndRecord> dayAndRecordList,
                               OnItemClick onItemClick) {
        this.context = context;
        this.dayAndRecordList = dayAndRecordList;
        this.onItemClick = onItemClick;
    }

    @Override
    public int getItemCount() {
        return dayAndRecordList.size();
    }

    @Override
    public void onChildClick(Record record, int pos) {
        onItemClick.onItemClick(record, dayAndRecordList.get(pos));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.listview_day, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DayAndRecord dayAndRecord = dayAndRecordList.get(position);
        // The stored year has two digits and the century is added both here and below, so a stored
        // year of "25" is shown as 2025 and set as 2025 in the Calendar.
        String showDay = String.format("%s %s,20%s", TimeUtil.toEnglishMonth(dayAndRecord.getMonth()),
                dayAndRecord.getDay(), dayAndRecord.getYear());
        Calendar recordCalendar = Calendar.getInstance();
        // Calendar months count from 0, so a stored month of "1" becomes 0. The time of day stays
        // at the current time, which isSameDay ignores.
        recordCalendar.set(Integer.parseInt(dayAndRecord.getYear()) + 2000,
                Integer.parseInt(dayAndRecord.getMonth()) - 1,
                Integer.parseInt(dayAndRecord.getDay()));
        Calendar nowCalendar = Calendar.getInstance();
        if (isSameDay(recordCalendar, nowCalendar))
            showDay += " / " + context.getString(R.string.text_view_today);
        // Moving the current date back one day tests for yesterday, and at most one of the two
        // tags can match a given date.
        nowCalendar.add(Calendar.DATE, -1);
        if (isSameDay(recordCalendar, nowCalendar))
            showDay += " / " + context.getString(R.string.text_view_yesterday);
        holder.tv_Day_ListViewDay.setText(showDay);
        holder.iv_Arrow_ListViewDay.setImageResource(R.drawable.usually_icon_arrowdown);
        // A new RecordAdapter is built on every bind and given this adapter and the position, so
        // that child taps map back to this day.
        holder.rv_RecordList_ListViewRecord
                .setAdapter(new RecordAdapter(context, dayAndRecordList.get(position).getRecordList(), position, this));
        holder.rv_RecordList_ListViewRecord.setRecycledViewPool(viewPool);
        // Every bind starts collapsed with a down arrow, so a recycled holder never shows an
        // earlier day's expanded state.
        holder.rv_RecordList_ListViewRecord.setVisibility(View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Toggles based on the nested list's current visibility and swaps the arrow to
                // match.
                if (holder.rv_RecordList_ListViewRecord.getVisibility() == View.VISIBLE) {
                    holder.rv_RecordList_ListViewRecord.setVisibility(View.GONE);
                    holder.iv_Arrow_ListViewDay.setImageResource(R.drawable.usually_icon_arrowdown);
                } else {
                    holder.rv_RecordList_ListViewRecord.setVisibility(View.VISIBLE);
                    holder.iv_Arrow_ListViewDay.setImageResource(R.drawable.usually_icon_arrowup);
                }
            }
        });
    }

    // Compares the calendar dates only, ignoring the time of day
    private static boolean isSameDay(Calendar first, Calendar second) {
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }
    
    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_Day_ListViewDay;
        private ImageView iv_Arrow_ListViewDay;
        private RecyclerView rv_RecordList_ListViewRecord;

        ViewHolder(View view) {
            super(view);
            tv_Day_ListViewDay = view.findViewById(R.id.tv_Day_ListViewDay);
            iv_Arrow_ListViewDay = view.findViewById(R.id.iv_Arrow_ListViewDay);
            rv_RecordList_ListViewRecord = view.findViewById(R.id.rv_RecordList_ListViewRecord);
        }

    }

    /**
     * Implemented by the owner to handle a tapped record together with its day.
     */
    public interface OnItemClick {

        void onItemClick(Record record, DayAndRecord dayAndRecord);

    }

}
