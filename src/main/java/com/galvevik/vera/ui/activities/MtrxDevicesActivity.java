/*
 * Lists devices in a vertical RecyclerView and refetches them on each resume. A DevicesList event
 * replaces the whole adapter content. A MtrxDeviceEvent ends a device action: success triggers
 * another fetch, failure shows an error popup. The view references are dropped in onStop and
 * rebuilt lazily when the next list arrives.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.mtrx.MtrxDevices;
import com.galvevik.vera.ui.adapters.MtrxDevicesRecyclerViewAdapter;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MtrxDevicesActivity extends BaseActivity {

    RecyclerView recyclerView;
    MtrxDevicesRecyclerViewAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mtrx_devices);

        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.mtrx_main_devices_menu_item);

        initializeRecyclerView();
    }

    private void initializeRecyclerView() {

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView = findViewById(R.id.devices_list);
        recyclerView.setLayoutManager(linearLayoutManager);
        // With no item animator, the clear and re-insert in onMessageEvent redraw without change
        // animations.
        recyclerView.setItemAnimator(null);
        // The adapter starts with an empty list until the first DevicesList event fills it.
        adapter = new MtrxDevicesRecyclerViewAdapter(new MtrxDevices.DevicesList(), this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        MtrxDevices.fetch(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is released when the screen stops; onMessageEvent rebuilds it if a list arrives
        // afterwards.
        if(recyclerView != null) {
            recyclerView = null;
            adapter = null;
        }
    }

    // Called when a DevicesList is posted, on the UI thread
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxDevices.DevicesList devicesList) {
        Logger.d("RCV Devices");
        if (devicesList == null) {
            Logger.i("Devices null. This is unexpected!");
            return;
        }

        Logger.d("TOTAL " + devicesList.size());
        if (recyclerView == null)
            initializeRecyclerView(); // lazy loading
        // Old items are removed and the recycled view pool emptied before the new list is added,
        // so no earlier view holders are reused.
        adapter.clear();
        adapter.notifyDataSetChanged();
        recyclerView.getRecycledViewPool().clear();
        adapter.addAll(devicesList);
        // Only the inserted range is announced. For example, 3 devices notify positions 0 to 2.
        adapter.notifyItemRangeInserted(0, devicesList.size());
    }

    // Called when a MtrxDeviceEvent is posted, on the UI thread
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxDevices.MtrxDeviceEvent event) {
        // The loading popup is hidden whatever the outcome.
        PopupLoadInProgress.hide();
        if (!event.isFailed) {
            MtrxDevices.fetch(true);
        } else {
            // An "isMine" error gets its own message; any other error gets the generic one.
            ErrorManager.showPopup(App.getAppContext(), "isMine".equals(event.error) ? R.string.mtrx_device_error_current : R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
        }
    }
}
