// Stand-in for the USB MIDI driver's device watcher (see d/c.java): looks at the attached USB
// devices every 200 ms and tells the driver of each permitted one that device_filter.xml accepts,
// and of each that went away.
package jp.selronia.driver.midi.a;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.selronia.driver.usb.filter.UsbDeviceFilter;

public final class a_2 {
    private final UsbManager manager;
    private final jp.selronia.driver.midi.d.c.a_2 attached;
    private final jp.selronia.driver.midi.d.c.b detached;
    private final List<UsbDeviceFilter> filters;
    private final Set<UsbDevice> known = new HashSet<UsbDevice>();
    private volatile boolean running = true;
    private final Thread watcher;

    public a_2(Context context, UsbManager manager, jp.selronia.driver.midi.d.c.a_2 attached, jp.selronia.driver.midi.d.c.b detached) {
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
                detached.a(device);
            }
        }
        for (UsbDevice device : now) {
            if (!known.contains(device) && running) {
                attached.a(manager, device);
            }
        }
        known.retainAll(now);
        known.addAll(now);
    }

    // Stops watching.
    public final void a() {
        running = false;
        watcher.interrupt();
    }
}
