/*
 * Binds a caller-owned list of DeviceInfo to RecyclerView rows that show each device name. The
 * list is stored by reference, so the caller changes it and must notify the adapter itself. The
 * click listener is read at click time, so it can be set or replaced after rows exist.
 */
package com.evraren.fonego.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evraren.fonego.R;
import com.mobie.lib_tool.bean.DeviceInfo;

import java.util.List;

/**
 * One row per nearby device, showing its name; a tap reports the row's position.
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {
    private final Context context;
    private final List<DeviceInfo> devices;
    private OnItemListener onItemListener;

    public DeviceAdapter(Context context, List<DeviceInfo> devices) {
        this.context = context;
        this.devices = devices;
    }

    public void setOnItemListener(OnItemListener onItemListener) {
        this.onItemListener = onItemListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // One listener per created holder, not per bind: the position is looked up at click time,
        // so recycled rows report their current item.
        view.setOnClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            // NO_POSITION occurs while the row is being removed or the adapter is updating; such
            // clicks are dropped.
            if (onItemListener != null && pos != RecyclerView.NO_POSITION) {
                onItemListener.onItemClick(pos);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.tvDeviceName.setText(devices.get(position).getDeviceName());
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return devices == null ? 0 : devices.size();
    }

    public interface OnItemListener {
        void onItemClick(int pos);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvDeviceName;

        ViewHolder(View itemView) {
            super(itemView);
            tvDeviceName = itemView.findViewById(R.id.tv_device_name);
        }
    }
}
