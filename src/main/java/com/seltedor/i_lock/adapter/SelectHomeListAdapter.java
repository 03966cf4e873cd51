/*
 * Lists homes to choose from, marking the currently selected home with full-opacity text and a
 * visible check image while the other homes are dimmed to half opacity. The selection is fixed
 * when the adapter is built. A tap does not change it here; instead it posts a HomeEvent with the
 * tapped home and its position on the default EventBus, and the receiving screen acts on it.
 */
package com.seltedor.i_lock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.seltedor.i_lock.R;
import com.seltedor.i_lock.data.eventbus.HomeEvent;
import com.seltedor.i_lock.data.object.Home;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SelectHomeListAdapter extends RecyclerView.Adapter<SelectHomeListAdapter.ViewHolder> {
    private Context context;
    private List<Home> homeList;
    /**
     * Must not be null, since every bind calls getTimestamp on it.
     */
    private Home selectedHome;

    public SelectHomeListAdapter(Context context, List<Home> homeList, Home selectedHome) {
        this.context = context;
        this.homeList = homeList;
        this.selectedHome = selectedHome;
    }

    @Override
    public int getItemCount() {
        return homeList.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.listview_select_home_list, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int pos) {
        Home home = homeList.get(pos);
        holder.tv_Name_ListviewSelectHomeList.setText(home.getName());
        // The selected home is recognised by comparing timestamps, not by being the same object as
        // an entry in the list.
        if (home.getTimestamp() == selectedHome.getTimestamp()) {
            holder.tv_Name_ListviewSelectHomeList.setAlpha(1.f);
            holder.iv_Selected_ListviewSelectHomeList.setVisibility(View.VISIBLE);
        } else {
            holder.tv_Name_ListviewSelectHomeList.setAlpha(0.5f);
            // INVISIBLE rather than GONE keeps the image's space in the row layout.
            holder.iv_Selected_ListviewSelectHomeList.setVisibility(View.INVISIBLE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pos is the adapter position at bind time, captured by this listener.
                EventBus.getDefault().post(new HomeEvent("SelectHomeListAdapter_to_DeviceFragment", home, pos));
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_Name_ListviewSelectHomeList;
        private ImageView iv_Selected_ListviewSelectHomeList;

        ViewHolder(View itemView) {
            super(itemView);
            tv_Name_ListviewSelectHomeList = itemView.findViewById(R.id.tv_Name_ListviewSelectHomeList);
            iv_Selected_ListviewSelectHomeList = itemView.findViewById(R.id.iv_Selected_ListviewSelectHomeList);
        }
    }
}
