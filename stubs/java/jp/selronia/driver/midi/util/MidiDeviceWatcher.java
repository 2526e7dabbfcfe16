// Stand-in for the USB MIDI driver's device watcher (see UsbMidiDriver.java): looks at the attached USB
// devices every 200 ms and tells the driver of each permitted one that device_filter.xml accepts,
// and of each that went away.
package jp.selronia.driver.midi.util;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.selronia.driver.usb.filter.UsbDeviceFilter;

public final class MidiDeviceWatcher {
    private final UsbManager manager;
    private final UsbMidiDriver.AttachListener attached;
    private final UsbMidiDriver.DetachListener detached;
    private final List<UsbDeviceFilter> filters;
    private final Set<UsbDevice> known = new HashSet<UsbDevice>();
    private volatile boolean running = true;
    private final Thread watcher;

    public MidiDeviceWatcher(Context context, UsbManager manager, UsbMidiDriver.AttachListener attached, UsbMidiDriver.DetachListener detached) {
        this.manager = manager;
        this.attached = attached;
        this.detached = detached;
        this.filters = UsbDeviceFilter.loadFilters(context);
        watcher = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                    look();
                }
            }
        }, "usb-midi-watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    private boolean accepts(UsbDevice device) {
        for (UsbDeviceFilter filter : filters) {
            if (filter.matches(device)) {
                return manager.hasPermission(device);
            }
        }
        return false;
    }

    private void look() {
        Set<UsbDevice> now = new HashSet<UsbDevice>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (accepts(device)) {
                now.add(device);
            }
        }
        for (UsbDevice device : known) {
            if (!now.contains(device) && running) {
                detached.onDeviceDetached(device);
            }
        }
        for (UsbDevice device : now) {
            if (!known.contains(device) && running) {
                attached.onDeviceAttached(manager, device);
            }
        }
        known.retainAll(now);
        known.addAll(now);
    }

    public final void stop() {
        running = false;
        watcher.interrupt();
    }
}
