/*
 * Lists scanned devices, labelling each row with a fixed name and a shortened MAC address and
 * tinting the rows whose device is in bind mode. A tap does not call back to the owner directly.
 * Instead it posts a DeviceScanEvent on the default EventBus carrying the tapped DeviceScan and a
 * fixed action string.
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
import com.seltedor.i_lock.data.eventbus.DeviceScanEvent;
import com.seltedor.i_lock.data.object.DeviceScan;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DeviceScanAdapter extends RecyclerView.Adapter<DeviceScanAdapter.ViewHolder> {

    private Context context;
    private List<DeviceScan> DeviceScanList;

    public DeviceScanAdapter(Context context, List<DeviceScan> DeviceScanList) {
        this.context = context;
        this.DeviceScanList = DeviceScanList;
    }

    @Override
    public int getItemCount() {
        return DeviceScanList.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.listview_device_scan, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DeviceScan deviceScan = DeviceScanList.get(position);
        // "<name> <MAC address>"
        holder.tv_DeviceName_ListviewDeviceScan.setText(String.format("%s %s", "iLock",
                deviceScan.getDeviceMac().replace("00:A0:", "")));
        // Both branches set a colour because recycled rows keep their last background, so leaving
        // out the else would keep a blue background on rows that are no longer in bind mode.
        if (deviceScan.isBindMode()) // if in the mode of adding device
            holder.itemView.setBackgroundColor(context.getColor(R.color.light_blue));
        else
            holder.itemView.setBackgroundColor(context.getColor(R.color.white));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event carries the DeviceScan object itself, not its position.
                EventBus.getDefault().post(new DeviceScanEvent("DeviceScanAdapter_to_Step1_SearchDeviceFragment", deviceScan));
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_DeviceName_ListviewDeviceScan;

        ViewHolder(View view) {
            super(view);
            tv_DeviceName_ListviewDeviceScan = view.findViewById(R.id.tv_DeviceName_ListviewDeviceScan);
        }

    }

}
