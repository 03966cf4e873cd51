/*
 * Shows a list of binding steps, one row per BindDeviceProcess, with the step text and a status
 * marker for each. RecyclerView calls getItemCount for the size of the list, inflates a row once
 * per holder in onCreateViewHolder, and fills it again for each position in onBindViewHolder. The
 * constructor keeps the caller's list rather than a copy, so changes to that list appear only
 * after the adapter is notified.
 */
package com.seltedor.i_lock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.seltedor.i_lock.R;
import com.seltedor.i_lock.data.object.BindDeviceProcess;

import java.util.List;

public class BindDeviceProcessAdapter extends RecyclerView.Adapter<BindDeviceProcessAdapter.ViewHolder> {

    private Context context;
    /**
     * Rows are read from this list by position, and its size is the item count.
     */
    private List<BindDeviceProcess> bindDeviceProcessList;

    public BindDeviceProcessAdapter(Context context, List<BindDeviceProcess> bindDeviceProcessList) {
        this.context = context;
        this.bindDeviceProcessList = bindDeviceProcessList;
    }

    @Override
    public int getItemCount() {
        return bindDeviceProcessList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.listview_bind_device_process, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BindDeviceProcessAdapter.ViewHolder holder, int position) {
        BindDeviceProcess bindDeviceProcess = bindDeviceProcessList.get(position);
        holder.tv_DeviceStatus_ListviewBindDeviceProcess.setText(bindDeviceProcess.getProcess());
        // The completion flag selects exactly one of the two markers: a completed step shows the
        // image and hides the spinner, and an unfinished step does the reverse. Both visibilities
        // are set on every bind because holders are recycled and may still carry the other state.
        holder.iv_DeviceStatus_ListviewBindDeviceProcess.setVisibility(bindDeviceProcess.isCompleted() ? View.VISIBLE : View.GONE);
        holder.pb_DeviceStatus_ListviewBindDeviceProcess.setVisibility(bindDeviceProcess.isCompleted() ? View.GONE : View.VISIBLE);
        // The image always gets the same drawable, whatever the state, and is visible only when
        // the step is completed.
        holder.iv_DeviceStatus_ListviewBindDeviceProcess.setBackgroundResource(R.drawable.adddevice_okay);
    }
    
    /**
     * Caches the three status views, looked up once per inflated row, so binding does not search
     * the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView iv_DeviceStatus_ListviewBindDeviceProcess;
        private TextView tv_DeviceStatus_ListviewBindDeviceProcess;
        private ProgressBar pb_DeviceStatus_ListviewBindDeviceProcess;

        ViewHolder(View view) {
            super(view);
            iv_DeviceStatus_ListviewBindDeviceProcess = view.findViewById(R.id.iv_DeviceStatus_ListviewBindDeviceProcess);
            tv_DeviceStatus_ListviewBindDeviceProcess = view.findViewById(R.id.tv_DeviceStatus_ListviewBindDeviceProcess);
            pb_DeviceStatus_ListviewBindDeviceProcess = view.findViewById(R.id.pb_DeviceStatus_ListviewBindDeviceProcess);
        }

    }
    
}
