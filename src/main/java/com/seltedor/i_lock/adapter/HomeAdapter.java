/*
 * Lists homes by name and reports a tapped home through the default EventBus as a HomeEvent that
 * carries the home and its row position. The list passed to the constructor is the one read on
 * every bind.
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
import com.seltedor.i_lock.data.eventbus.HomeEvent;
import com.seltedor.i_lock.data.object.Home;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.ViewHolder> {

    private Context context;
    private List<Home> homeList;

    public HomeAdapter(Context context, List<Home> homeList) {
        this.context = context;
        this.homeList = homeList;
    }

    @Override
    public int getItemCount() {
        return homeList.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.listview_home, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The Home and position bound here are captured by the click listener below, so a tap
        // reports the item this row was last bound to.
        Home home = homeList.get(position);
        holder.tv_DeviceName_ListviewHome.setText(home.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event pairs the tapped Home with the position it was bound at.
                EventBus.getDefault().post(new HomeEvent("HomeAdapter_to_HomeListFragment", home, position));
            }
        });
    }

    /**
     * Holds the row's name label, which is looked up once when the row is inflated.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_MemberQuantity_ListviewHome;
        private TextView tv_DeviceQuantity_ListviewHome;
        private TextView tv_DeviceName_ListviewHome;

        ViewHolder(View view) {
            super(view);
            tv_DeviceName_ListviewHome = view.findViewById(R.id.tv_DeviceName_ListviewHome);
        }

    }

}
