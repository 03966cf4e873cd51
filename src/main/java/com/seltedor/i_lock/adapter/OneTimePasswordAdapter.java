/*
 * Lists one-time passwords, showing each one's name, start time, usable period and use count, and
 * colouring the name by an expiry flag supplied by the caller. The flags arrive as a boolean array
 * read with the same index as the password list, so the two must stay in step. The period is
 * worked out from the start and end clock times only. A tap posts a OneTimePasswordEvent on the
 * default EventBus with the password, its flag, the two texts shown in the row and its position.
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
import com.seltedor.i_lock.data.eventbus.OneTimePasswordEvent;
import com.seltedor.i_lock.data.object.OneTimePassword;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class OneTimePasswordAdapter extends RecyclerView.Adapter<OneTimePasswordAdapter.ViewHolder> {

    private Context context;
    private List<OneTimePassword> oneTimePasswordList;
    /**
     * Runs parallel to oneTimePasswordList, so entry i is the expiry flag for item i. It must be
     * at least as long as the list, or binding throws ArrayIndexOutOfBoundsException.
     */
    private boolean[] expiredArray;

    public OneTimePasswordAdapter(Context context, List<OneTimePassword> oneTimePasswordList, boolean[] expiredArray) {
        this.context = context;
        this.oneTimePasswordList = oneTimePasswordList;
        this.expiredArray = expiredArray;
    }

    @Override
    public int getItemCount() {
        return oneTimePasswordList.size();
    }

    @NonNull
    @Override
    public OneTimePasswordAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.listview_one_time_password, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OneTimePasswordAdapter.ViewHolder holder, int pos) {
        OneTimePassword oneTimePassword = oneTimePasswordList.get(pos);
        boolean expired = expiredArray[pos];
        holder.tv_PasswordName_ListviewOneTimePassword.setText(oneTimePassword.getName());
        // Expired passwords show their name in orange and the others in black, and the colour is
        // set on every bind because holders are recycled.
        holder.tv_PasswordName_ListviewOneTimePassword.setTextColor(context.getColor(expired ? R.color.orange : R.color.black));
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(oneTimePassword.getStartTime());
        String year = String.valueOf(calendar1.get(Calendar.YEAR));
        // Calendar months count from 0, hence the +1, and each part below 10 gets a leading zero,
        // so month index 1, day 3 and time 9:05 give "02", "03", "09" and "05".
        String month = (calendar1.get(Calendar.MONTH) + 1 < 10) ? "0" + (calendar1.get(Calendar.MONTH) + 1) : String.valueOf(calendar1.get(Calendar.MONTH) + 1);
        String day = (calendar1.get(Calendar.DATE) < 10) ? "0" + calendar1.get(Calendar.DATE) : String.valueOf(calendar1.get(Calendar.DATE));
        String hour = (calendar1.get(Calendar.HOUR_OF_DAY) < 10) ? "0" + calendar1.get(Calendar.HOUR_OF_DAY) : String.valueOf(calendar1.get(Calendar.HOUR_OF_DAY));
        String minute = (calendar1.get(Calendar.MINUTE) < 10) ? "0" + calendar1.get(Calendar.MINUTE) : String.valueOf(calendar1.get(Calendar.MINUTE));
        // Produces year.month.day hour:minute in the default time zone that Calendar.getInstance
        // uses.
        holder.tv_StartTime_ListviewOneTimePassword.setText(String.format("%s.%s.%s %s:%s", year, month, day, hour, minute));
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(oneTimePassword.getEndTime());
        // Only the hour and minute fields are compared, so the period wraps within one day:
        // results run from 0 to 23 hours and 0 to 59 minutes, and whole days between start and end
        // do not show.
        int hourDifference = calendar2.get(Calendar.HOUR_OF_DAY) - calendar1.get(Calendar.HOUR_OF_DAY);
        if (hourDifference < 0)
            hourDifference += 24;
        int minuteDifference = calendar2.get(Calendar.MINUTE) - calendar1.get(Calendar.MINUTE);
        // Borrows an hour when the minutes go negative, and (h + 23) % 24 subtracts one and wraps
        // 0 to 23. For a start at 22:50 and an end at 01:10, the hours give 1 − 22 = −21, which
        // becomes 3. The minutes give 10 − 50 = −40, which becomes 20 and lowers the hours to 2,
        // for a result of 2 hours 20 minutes.
        if (minuteDifference < 0) {
            minuteDifference += 60;
            hourDifference = (hourDifference + 23) % 24;
        }
        // The unit words come from string resources, so they follow the app's language while the
        // numbers stay plain digits.
        holder.tv_ContinuePeriod_ListviewOneTimePassword
                .setText(String.format(Locale.CHINESE, "%s %s %s %s", hourDifference, context.getString(R.string.text_view_hour),
                        minuteDifference, context.getString(R.string.text_view_minute)));
        holder.tv_TimeOfUse_ListviewOneTimePassword.setText(String.valueOf(oneTimePassword.getTimes()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Sends the texts read back from the row's views rather than recomputing them, so
                // the receiver gets exactly what was displayed. pos is the position at bind time.
                EventBus.getDefault().post(new OneTimePasswordEvent("OneTimePasswordAdapter_to_OneTimePasswordListFragment", oneTimePassword,
                        expired, holder.tv_StartTime_ListviewOneTimePassword.getText().toString(), holder.tv_ContinuePeriod_ListviewOneTimePassword.getText().toString(), pos));
            }
        });
    }

    /**
     * Caches the four text views that are filled on each bind and read back on a tap.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_PasswordName_ListviewOneTimePassword;
        private TextView tv_StartTime_ListviewOneTimePassword;
        private TextView tv_ContinuePeriod_ListviewOneTimePassword;
        private TextView tv_TimeOfUse_ListviewOneTimePassword;

        ViewHolder(View view) {
            super(view);
            tv_PasswordName_ListviewOneTimePassword = view.findViewById(R.id.tv_PasswordName_ListviewOneTimePassword);
            tv_StartTime_ListviewOneTimePassword = view.findViewById(R.id.tv_StartTime_ListviewOneTimePassword);
            tv_ContinuePeriod_ListviewOneTimePassword = view.findViewById(R.id.tv_ContinuePeriod_ListviewOneTimePassword);
            tv_TimeOfUse_ListviewOneTimePassword = view.findViewById(R.id.tv_TimeOfUse_ListviewOneTimePassword);
        }

    }
}
