/*
 * Shows periodic passwords in a RecyclerView, one row per entry, with a name, a date range, a
 * clock-time range and the weekdays the password repeats on. Rows are filled in onBindViewHolder
 * from the password list plus a parallel array of expired flags, and an expired entry's name is
 * drawn orange instead of black. Tapping a row posts a PeriodicPasswordEvent on the default
 * EventBus carrying the entry, its flag, the formatted texts and its position, so the receiver
 * gets the same strings the row shows.
 */
package com.seltedor.i_lock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.seltedor.i_lock.R;
import com.seltedor.i_lock.data.eventbus.PeriodicPasswordEvent;
import com.seltedor.i_lock.data.object.PeriodicPassword;

import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PeriodicPasswordAdapter extends RecyclerView.Adapter<PeriodicPasswordAdapter.ViewHolder> {
    private Context context;
    private List<PeriodicPassword> periodicPasswordList;
    /**
     * Indexed by the same position as periodicPasswordList, so it must hold at least as many
     * entries as the list; a shorter array makes binding throw ArrayIndexOutOfBoundsException.
     */
    private boolean[] expiredArray;

    /**
     * The list and array are kept as given, so changes made to them later show only after the
     * adapter is told to refresh.
     */
    public PeriodicPasswordAdapter(Context context, List<PeriodicPassword> periodicPasswordList, boolean[] expiredArray) {
        this.context = context;
        this.periodicPasswordList = periodicPasswordList;
        this.expiredArray = expiredArray;
    }

    @Override
    public int getItemCount() {
        // Row count comes from the list alone; the length of expiredArray is not checked here.
        return periodicPasswordList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.listview_periodic_password, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PeriodicPassword periodicPassword = periodicPasswordList.get(position);
        boolean expired = expiredArray[position];

        holder.tv_PasswordName_ListviewPeriodicPassword.setText(periodicPassword.getName());
        holder.tv_PasswordName_ListviewPeriodicPassword.setTextColor(context.getColor(
                expired ? R.color.orange : R.color.black));

        // Calendar.getInstance uses the device's default time zone, so the same stored millisecond
        // value can show different dates and hours on devices set to different zones.
        Calendar calendarStartTime = Calendar.getInstance();
        calendarStartTime.setTimeInMillis(periodicPassword.getStartTime());
        String startYear = String.valueOf(calendarStartTime.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, hence the +1; results under 10 get a leading zero, so a
        // MONTH of 2 becomes "03" and 11 becomes "12".
        String startMonth = calendarStartTime.get(Calendar.MONTH) + 1 < 10
                ? "0" + (calendarStartTime.get(Calendar.MONTH) + 1)
                : String.valueOf(calendarStartTime.get(Calendar.MONTH) + 1);
        String startDay = calendarStartTime.get(Calendar.DAY_OF_MONTH) < 10
                ? "0" + calendarStartTime.get(Calendar.DAY_OF_MONTH)
                : String.valueOf(calendarStartTime.get(Calendar.DAY_OF_MONTH));
        // HOUR_OF_DAY runs from 0 to 23, so the time reads in 24-hour form: 9 becomes "09" and 14
        // stays "14".
        String startHour = calendarStartTime.get(Calendar.HOUR_OF_DAY) < 10
                ? "0" + calendarStartTime.get(Calendar.HOUR_OF_DAY)
                : String.valueOf(calendarStartTime.get(Calendar.HOUR_OF_DAY));
        String startMinute = calendarStartTime.get(Calendar.MINUTE) < 10
                ? "0" + calendarStartTime.get(Calendar.MINUTE)
                : String.valueOf(calendarStartTime.get(Calendar.MINUTE));

        // The end instant is split and padded field by field exactly like the start.
        Calendar calendarEndTime = Calendar.getInstance();
        calendarEndTime.setTimeInMillis(periodicPassword.getEndTime());
        String endYear = String.valueOf(calendarEndTime.get(Calendar.YEAR));
        String endMonth = calendarEndTime.get(Calendar.MONTH) + 1 < 10
                ? "0" + (calendarEndTime.get(Calendar.MONTH) + 1)
                : String.valueOf(calendarEndTime.get(Calendar.MONTH) + 1);
        String endDay = calendarEndTime.get(Calendar.DAY_OF_MONTH) < 10
                ? "0" + calendarEndTime.get(Calendar.DAY_OF_MONTH)
                : String.valueOf(calendarEndTime.get(Calendar.DAY_OF_MONTH));
        String endHour = calendarEndTime.get(Calendar.HOUR_OF_DAY) < 10
                ? "0" + calendarEndTime.get(Calendar.HOUR_OF_DAY)
                : String.valueOf(calendarEndTime.get(Calendar.HOUR_OF_DAY));
        String endMinute = calendarEndTime.get(Calendar.MINUTE) < 10
                ? "0" + calendarEndTime.get(Calendar.MINUTE)
                : String.valueOf(calendarEndTime.get(Calendar.MINUTE));

        // The start-time view gets the year.month.day range of both instants and the end-time view
        // gets the hour:minute range; the click event later reads both texts back from these
        // views.
        holder.tv_StartTime_ListviewPeriodicPassword.setText(String.format("%s.%s.%s - %s.%s.%s", startYear, startMonth, startDay, endYear, endMonth, endDay));
        holder.tv_EndTime_ListviewPeriodicPassword.setText(String.format("%s:%s - %s:%s", startHour, startMinute, endHour, endMinute));

        // Indexes 0 to 6 stand for Monday through Sunday, so the array needs at least seven
        // entries. sb gathers every chosen day on one line, while sb1 and sb2 split the same days
        // over two lines; length counts the days chosen so far.
        boolean[] period = periodicPassword.getRepeatArray();
        StringBuilder sb = new StringBuilder();
        StringBuilder sb1 = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();
        int length = 0;
        if (period[0]) {
            length++;
            sb.append(context.getString(R.string.text_view_monday)).append(" ");
            sb1.append(context.getString(R.string.text_view_monday)).append(" ");
        }
        if (period[1]) {
            length++;
            sb.append(context.getString(R.string.text_view_tuesday)).append(" ");
            sb1.append(context.getString(R.string.text_view_tuesday)).append(" ");
        }
        if (period[2]) {
            length++;
            sb.append(context.getString(R.string.text_view_wednesday)).append(" ");
            sb1.append(context.getString(R.string.text_view_wednesday)).append(" ");
        }
        if (period[3]) {
            length++;
            sb.append(context.getString(R.string.text_view_thursday)).append(" ");
            sb1.append(context.getString(R.string.text_view_thursday)).append(" ");
        }
        if (period[4]) {
            length++;
            sb.append(context.getString(R.string.text_view_friday)).append(" ");
            sb1.append(context.getString(R.string.text_view_friday)).append(" ");
        }
        // Saturday and Sunday move to the second line only once the running count passes five.
        // With all seven days, Monday to Friday fill sb1 while Saturday (count 6) and Sunday
        // (count 7) go to sb2; with Tuesday to Sunday, Saturday is the fifth day and stays in sb1,
        // and only Sunday moves on.
        if (period[5]) {
            length++;
            sb.append(context.getString(R.string.text_view_saturday)).append(" ");
            if (length > 5) {
                sb2.append(context.getString(R.string.text_view_saturday)).append(" ");
            } else {
                sb1.append(context.getString(R.string.text_view_saturday)).append(" ");
            }
        }
        if (period[6]) {
            length++;
            sb.append(context.getString(R.string.text_view_sunday)).append(" ");
            if (length > 5) {
                sb2.append(context.getString(R.string.text_view_sunday)).append(" ");
            } else {
                sb1.append(context.getString(R.string.text_view_sunday)).append(" ");
            }
        }
        // Six or seven days use the two-line split and show the second view; five or fewer stay on
        // one line and the second view is set GONE so it takes no space. Each day name carries a
        // trailing space, and with no days chosen the text is empty.
        if (length > 5) {
            holder.tv_Repeat1_ListviewPeriodicPassword.setText(sb1.toString());
            holder.tv_Repeat2_ListviewPeriodicPassword.setText(sb2.toString());
            holder.tv_Repeat2_ListviewPeriodicPassword.setVisibility(View.VISIBLE);
        } else {
            holder.tv_Repeat1_ListviewPeriodicPassword.setText(sb.toString());
            holder.tv_Repeat2_ListviewPeriodicPassword.setVisibility(View.GONE);
        }

        // The event carries the one-line day list sb, not the split, plus the position this holder
        // was bound at; the date and time texts come from the views set just above.
        holder.itemView.setOnClickListener(v -> EventBus.getDefault().post(new PeriodicPasswordEvent("PeriodicPasswordAdapter_to_PeriodicPasswordListFragment", periodicPassword, expired, holder.tv_StartTime_ListviewPeriodicPassword.getText().toString(), holder.tv_EndTime_ListviewPeriodicPassword.getText().toString(), sb.toString(), position)));
    }

    /**
     * Holds the five text views of one row so binding does not search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_PasswordName_ListviewPeriodicPassword;
        private TextView tv_StartTime_ListviewPeriodicPassword;
        private TextView tv_EndTime_ListviewPeriodicPassword;
        private TextView tv_Repeat1_ListviewPeriodicPassword;
        private TextView tv_Repeat2_ListviewPeriodicPassword;

        ViewHolder(View itemView) {
            super(itemView);
            tv_PasswordName_ListviewPeriodicPassword = itemView.findViewById(R.id.tv_PasswordName_ListviewPeriodicPassword);
            tv_StartTime_ListviewPeriodicPassword = itemView.findViewById(R.id.tv_StartTime_ListviewPeriodicPassword);
            tv_EndTime_ListviewPeriodicPassword = itemView.findViewById(R.id.tv_EndTime_ListviewPeriodicPassword);
            tv_Repeat1_ListviewPeriodicPassword = itemView.findViewById(R.id.tv_Repeat1_ListviewPeriodicPassword);
            tv_Repeat2_ListviewPeriodicPassword = itemView.findViewById(R.id.tv_Repeat2_ListviewPeriodicPassword);
        }
    }
}
