/*
 * Hands React Native a one-element list holding a new GeoLocationModule built on the given
 * context. The tests take that element by index 0 or by its name, GeoLocation.
 */
package com.welmetro;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Registers GeoLocationModule with React Native, which calls createNativeModules.
 */
public class GeoLocationPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new module, so callers must keep the instance they got.
        return Collections.singletonList(new GeoLocationModule(reactContext));
    }
}
