/*
 * Shows the user's devices from a DevicesList. Each row has the display name, the device ID with
 * its last connection time formatted for the default locale, and a verified or unknown state. For
 * devices not flagged isMine, a revoke button is shown, plus a verify button when the device is
 * unknown; tapping either shows a progress popup on the parent activity and then calls the
 * device's own verify or revoke. clear and addAll change the held list in place without notifying
 * the RecyclerView, so the caller must trigger a refresh afterwards.
 */
package com.galvevik.vera.ui.adapters;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.mtrx.MtrxDevices;
import com.galvevik.vera.utils.PopupLoadInProgress;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MtrxDevicesRecyclerViewAdapter extends RecyclerView.Adapter<MtrxDevicesRecyclerViewAdapter.DevicesViewHolder>
{
    // -- Constants -- //
    private static final String PATTERN = DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyy MMM dd HH:mm:ss");

    // -- Data members -- //
    SimpleDateFormat sdf = new SimpleDateFormat(PATTERN, Locale.getDefault());
    private MtrxDevices.DevicesList mtrxDevicesList;
    private Activity parent;


    // -- Constructors -- //
    public MtrxDevicesRecyclerViewAdapter(MtrxDevices.DevicesList list, Activity parent)
    {
        // The given list is kept by reference, not copied, so clear and addAll also change the
        // caller's list. Null is replaced by a new empty list.
        mtrxDevicesList = ((null == list) ? new MtrxDevices.DevicesList(): list);
        this.parent = parent;
    }


    // -- Override/implement interface functions -- //
    @NonNull
    @Override
    public DevicesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mtrx_item_devices, parent, false);
        return new DevicesViewHolder(view);
    }


    // Binds the device data to the row
    @Override
    public void onBindViewHolder( @NonNull DevicesViewHolder holder, int position)
    {
        MtrxDevices.MtrxDevice device = mtrxDevicesList.get(position);
        // The timestamp is passed straight to Date, which treats it as milliseconds since the
        // epoch.
        Date d = new Date(device.lastConnectionTimestamp);
        // The device ID is followed by the formatted last connection time in parentheses, and
        // shown in the deviceId view.
        String lastSeen = device.deviceID + " (" + sdf.format(d) + ")";

        // A missing display name shows the literal "N/A".
        holder.deviceName.setText(null == device.displayName ? "N/A" : device.displayName);
        holder.deviceId.setText(lastSeen);
        holder.device_state.setText((device.isVerified ? R.string.mtrx_device_verified_text : R.string.mtrx_device_unknown_text));

        // Both buttons are hidden for the user's own device. The GONE state is set explicitly
        // because recycled rows may have shown them.
        if(device.isMine)
        {
            holder.verifiedButton.setVisibility(View.GONE);
            holder.revokeButton.setVisibility(View.GONE);
        }
        else
        {
            // Verify appears only for devices flagged isUnknwon, while revoke is always shown for
            // devices that are not the user's own.
            holder.verifiedButton.setVisibility((device.isUnknwon ? View.VISIBLE : View.GONE));
            holder.verifiedButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The popup goes up on the parent activity before the request starts, because
                    // verify and revoke only start the work here.
                    PopupLoadInProgress.showSimple(parent);
                    device.verify();
                }
            });
            holder.revokeButton.setVisibility(View.VISIBLE);
            holder.revokeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    PopupLoadInProgress.showSimple(parent);
                    device.revoke();
                }
            });
        }
    }


    // Total number of rows
    @Override
    public int getItemCount()
    {
        return mtrxDevicesList.size();
    }


    // -- Custom/helper functions -- //
    public void clear()
    {
        // The RecyclerView is not notified here.
        mtrxDevicesList.clear();
    }

    /**
     * Appends to the same list instance that getItemCount and onBindViewHolder read. The
     * RecyclerView is not notified here either.
     */
    public void addAll(MtrxDevices.DevicesList searchResults)
    {
        mtrxDevicesList.addAll(searchResults);
    }


    // -- ViewHolder subclass -- //
    class DevicesViewHolder extends RecyclerView.ViewHolder
    {
        TextView deviceName;
        TextView deviceId;
        TextView device_state;
        Button   revokeButton;
        Button   verifiedButton;

        DevicesViewHolder(View itemView)
        {
            super(itemView);
            deviceName = itemView.findViewById(R.id.device_name);
            deviceId = itemView.findViewById(R.id.device_id);
            device_state = itemView.findViewById(R.id.device_state);
            revokeButton = itemView.findViewById(R.id.revoke_button);
            verifiedButton = itemView.findViewById(R.id.verified_button);
        }
    }

}
