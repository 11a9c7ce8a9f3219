package com.welmetro;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeoLocationModuleTest {
    private final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());

    @Test
    public void reactNativeReachesTheModuleAsGeoLocation() {
        assertEquals("GeoLocation", new GeoLocationPackage().createNativeModules(context).get(0).getName());
    }
}
