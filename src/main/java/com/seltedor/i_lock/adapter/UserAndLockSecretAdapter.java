/*
 * Lists the users of a lock, showing each user's name, photo and how many password, fingerprint
 * and card secrets they hold. The counts are worked out on each bind by walking the user's secret
 * list and are written into the row's text views. When the row is tapped they are read back from
 * those views, so the UserAndLockSecretEvent posted on the default EventBus carries the same
 * numbers the row shows, along with the entry and its position.
 */
package com.seltedor.i_lock.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.seltedor.i_lock.R;
import com.seltedor.i_lock.data.eventbus.UserAndLockSecretEvent;
import com.seltedor.i_lock.data.object.LockSecret;
import com.seltedor.i_lock.data.object.UserAndLockSecret;
import com.seltedor.i_lock.util.ImageUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class UserAndLockSecretAdapter extends RecyclerView.Adapter<UserAndLockSecretAdapter.ViewHolder> {
    private Context context;
    private List<UserAndLockSecret> userAndLockSecretList;

    public UserAndLockSecretAdapter(Context context, List<UserAndLockSecret> userAndLockSecretList) {
        this.context = context;
        this.userAndLockSecretList = userAndLockSecretList;
    }

    @Override
    public int getItemCount() {
        return userAndLockSecretList.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.listview_user, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int pos) {
        UserAndLockSecret userAndLockSecret = userAndLockSecretList.get(pos);
        // Counters restart at zero on each bind, so a recycled row never keeps the counts of the
        // user it showed before.
        int passwordQuantity = 0;
        int fingerprintQuantity = 0;
        int iCCardQuantity = 0;

        // Each secret adds one to the counter for its type label, and labels outside the three
        // counted ones match no case and are skipped. With two password secrets and one
        // fingerprint secret, the row shows 2, 1 and 0.
        for (LockSecret lockSecret : userAndLockSecret.getLockSecretList()) {
            // A null type label would make this switch throw NullPointerException.
            switch (lockSecret.getSecretType()) {
                case "密碼開鎖":
                    passwordQuantity++;
                    break;
                case "指紋開鎖":
                    fingerprintQuantity++;
                    break;
                case "門卡開鎖":
                    iCCardQuantity++;
                    break;
            }
        }

        holder.tv_UserName_ListviewUser.setText(userAndLockSecret.getUser().getName());
        // Counts are written as plain digit strings so the click handler can parse them back with
        // Integer.parseInt.
        holder.tv_UserPasswordQuantity_ListviewUser.setText(String.valueOf(passwordQuantity));
        holder.tv_UserFingerprintQuantity_ListviewUser.setText(String.valueOf(fingerprintQuantity));
        holder.tv_UserICCardQuantity_ListviewUser.setText(String.valueOf(iCCardQuantity));

        // The photo is looked up using the user's timestamp as the key. When no image exists the
        // row's default picture is shown, not the photo of the user it showed before; otherwise
        // it is cropped round.
        Bitmap bitmap = ImageUtil.loadImage(context, String.valueOf(userAndLockSecret.getUser().getTimestamp()));
        if (bitmap != null) {
            holder.iv_UserPhoto_ListviewUser.setImageBitmap(ImageUtil.toRoundBitmap(bitmap));
        } else {
            holder.iv_UserPhoto_ListviewUser.setImageResource(R.drawable.management_photo_green_31);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the counts and pos come from this bind: the views hold the values set from
                // the local counters above, and pos is captured by the listener.
                EventBus.getDefault().post(new UserAndLockSecretEvent(
                        "UserAndLockSecretAdapter_to_UserListFragment",
                        userAndLockSecret,
                        Integer.parseInt(holder.tv_UserPasswordQuantity_ListviewUser.getText().toString()),
                        Integer.parseInt(holder.tv_UserFingerprintQuantity_ListviewUser.getText().toString()),
                        Integer.parseInt(holder.tv_UserICCardQuantity_ListviewUser.getText().toString()),
                        pos));
            }
        });
    }

    /**
     * Holds the photo view and the four text views of one row so binding does not search the
     * layout each time.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView iv_UserPhoto_ListviewUser;
        private TextView tv_UserName_ListviewUser;
        private TextView tv_UserPasswordQuantity_ListviewUser;
        private TextView tv_UserFingerprintQuantity_ListviewUser;
        private TextView tv_UserICCardQuantity_ListviewUser;

        ViewHolder(View itemView) {
            super(itemView);
            iv_UserPhoto_ListviewUser = itemView.findViewById(R.id.iv_UserPhoto_ListviewUser);
            tv_UserName_ListviewUser = itemView.findViewById(R.id.tv_UserName_ListviewUser);
            tv_UserPasswordQuantity_ListviewUser = itemView.findViewById(R.id.tv_UserPasswordQuantity_ListviewUser);
            tv_UserFingerprintQuantity_ListviewUser = itemView.findViewById(R.id.tv_UserFingerprintQuantity_ListviewUser);
            tv_UserICCardQuantity_ListviewUser = itemView.findViewById(R.id.tv_UserICCardQuantity_ListviewUser);
        }
    }
}
