/*
 * Lists a lock's unlocking secrets by name and, on a tap, posts a LockSecretEvent on the default
 * EventBus with an action string chosen from the secret's type. Three type strings are recognised,
 * each mapped to its own action. The event also carries the LockSecret and its row position.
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
import com.seltedor.i_lock.data.eventbus.LockSecretEvent;
import com.seltedor.i_lock.data.object.LockSecret;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LockSecretAdapter extends RecyclerView.Adapter<LockSecretAdapter.ViewHolder> {

    private Context context;
    private List<LockSecret> lockSecretList;

    public LockSecretAdapter(Context context, List<LockSecret> lockSecretList) {
        this.context = context;
        this.lockSecretList = lockSecretList;
    }

    @Override
    public int getItemCount() {
        return lockSecretList.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.listview_lock_secret, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LockSecret lockSecret = lockSecretList.get(position);
        holder.tv_Name_ListviewLockSecret.setText(lockSecret.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action keeps this initial value when the type matches none of the three
                // cases. A string switch compares with equals, so the type must match a case
                // exactly, and a null type throws NullPointerException.
                String action = "";
                /*
                 * FIXME
                 * Matching on display text may break when translating to other language(s)
                 * Try converting it into value(s) and code(s) which have no relation to language(s)
                 */
                switch (lockSecret.getSecretType()) {
                    // Each case sets a different action, and each break stops the next case from
                    // overwriting it.
                    case "密碼開鎖":
                        action = "LockSecretAdapter_to_UserPasswordListFragment";
                        break;
                    case "指紋開鎖":
                        action = "LockSecretAdapter_to_UserFingerprintListFragment";
                        break;
                    case "門卡開鎖":
                        action = "LockSecretAdapter_to_UserICCardListFragment";
                        break;
                }
                // The event is posted whether or not a case matched.
                EventBus.getDefault().post(new LockSecretEvent(action, lockSecret, position));
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_Name_ListviewLockSecret;

        ViewHolder(View view) {
            super(view);
            tv_Name_ListviewLockSecret = view.findViewById(R.id.tv_Name_ListviewLockSecret);
        }

    }

}
