/*
 * Lists the unlock records under one item of an outer list, each row showing the unlock time as
 * hh:mm:ss, the user's name and a localized unlock-type label. A tap is passed to the OnChildClick
 * callback given at construction, together with the record and the parent's position, so the owner
 * can tell which outer item the record belongs to.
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
import com.seltedor.i_lock.data.object.Record;

import java.util.List;

public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.ViewHolder> {
    private Context context;
    private List<Record> recordList;
    private int parentPosition; // 這個紀錄表隸屬於哪一個parent item底下
    private OnChildClick childClick;

    public RecordAdapter(Context context, List<Record> recordList, int parentPosition, OnChildClick childClick) {
        this.context = context;
        this.recordList = recordList;
        this.childClick = childClick;
        this.parentPosition = parentPosition;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the parent's context; the stored context is used only to look up strings.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_record, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Record record = recordList.get(position);
        String unlockTime;
        // Hour, minute and second are stored as strings and parsed only to decide on padding: a
        // value of 9 or less gets a leading zero, so "7" becomes "07" and "12" is kept. A
        // non-numeric string makes Integer.parseInt throw NumberFormatException.
        String unlockHour = Integer.parseInt(record.getHour()) > 9 ? record.getHour() : "0" + record.getHour();
        String unlockMinute = Integer.parseInt(record.getMinute()) > 9 ? record.getMinute() : "0" + record.getMinute();
        String unlockSecond = Integer.parseInt(record.getSecond()) > 9 ? record.getSecond() : "0" + record.getSecond();
        unlockTime = String.format("%s:%s:%s", unlockHour, unlockMinute, unlockSecond);

        String unlockType;
        // The stored type label is matched against four fixed labels and replaced by the matching
        // localized resource string; any other label shows as an empty type, and a null label
        // makes the switch throw NullPointerException.
        switch (record.getSecretType()) {
            case "密碼開鎖":
                unlockType = context.getString(R.string.database_password_unlock);
                break;
            case "指紋開鎖":
                unlockType = context.getString(R.string.database_fingerprint_unlock);
                break;
            case "門卡開鎖":
                unlockType = context.getString(R.string.database_ic_card_unlock);
                break;
            case "藍牙開鎖":
                unlockType = context.getString(R.string.database_bluetooth_unlock);
                break;
            default:
                unlockType = "";
                break;
        }

        holder.tv_Time_ListviewRecord.setText(unlockTime);
        holder.tv_Name_ListviewRecord.setText(record.getUser().getName());
        holder.tv_Type_ListviewRecord.setText(unlockType);
        // parentPosition is fixed for the whole adapter, so every row of this adapter reports the
        // same outer position.
        holder.itemView.setOnClickListener(view -> childClick.onChildClick(record, parentPosition));
    }

    @Override
    public int getItemCount() {
        return recordList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_Time_ListviewRecord, tv_Name_ListviewRecord, tv_Type_ListviewRecord;

        ViewHolder(View itemView) {
            super(itemView);
            tv_Time_ListviewRecord = itemView.findViewById(R.id.tv_Time_ListviewRecord);
            tv_Name_ListviewRecord = itemView.findViewById(R.id.tv_Name_ListviewRecord);
            tv_Type_ListviewRecord = itemView.findViewById(R.id.tv_Type_ListviewRecord);
        }
    }

    /**
     * Package-private, so only classes in this package can implement it.
     */
    interface OnChildClick {
        void onChildClick(Record record, int parentPosition);
    }
}
