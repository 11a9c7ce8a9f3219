// Stand-in for React Native's ReactApplicationContext. Its JS side cannot run on a JVM: the JS module it hands
// out keeps each emitted event, name and data, in emitted, where the example and tests read them.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
    public final List<Object[]> emitted = new CopyOnWriteArrayList<>();

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public <T> T getJSModule(Class<T> jsModule) {
        RCTDeviceEventEmitter js = (eventName, data) -> emitted.add(new Object[]{eventName, data});
        return jsModule.cast(js);
    }
}
