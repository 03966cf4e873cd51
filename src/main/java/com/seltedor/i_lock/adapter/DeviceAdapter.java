/*
 * Shows each Device of the given list as a listview_device row with the device's name. A tap on a
 * row posts a DeviceEvent tagged "DeviceAdapter_to_DeviceFragment" on the default EventBus, and
 * the event carries that row's device. The list is held by reference and never copied or sorted,
 * so row positions follow its order.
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
import com.seltedor.i_lock.data.eventbus.DeviceEvent;
import com.seltedor.i_lock.data.object.Device;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Lists locks by name. A tap posts the lock on the EventBus for DeviceFragment to open it.
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {

    private Context context;
    /**
     * Read on every count and bind, so edits to this list show only once RecyclerView is told of
     * them.
     */
    private List<Device> deviceList;

    public DeviceAdapter(Context context, List<Device> deviceList) {
        this.context = context;
        this.deviceList = deviceList;
    }

    @Override
    public int getItemCount() {
        return deviceList.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.listview_device, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Device device = deviceList.get(position);
        holder.tv_DeviceName_ListviewDevice.setText(device.getName());
        // The listener is set again on every bind, so a recycled row posts the device it now shows
        // and not the one it first held.
        holder.itemView.setOnClickListener(view ->
                EventBus.getDefault().post(new DeviceEvent("DeviceAdapter_to_DeviceFragment", device)));
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_DeviceName_ListviewDevice;

        ViewHolder(View view) {
            super(view);
            tv_DeviceName_ListviewDevice = view.findViewById(R.id.tv_DeviceName_ListviewDevice);
        }
    }
}
