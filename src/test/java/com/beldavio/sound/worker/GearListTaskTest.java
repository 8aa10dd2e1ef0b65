package com.beldavio.sound.worker;

import android.app.Activity;

import com.beldavio.sound.Backend;
import com.beldavio.sound.TestUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GearListTaskTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @Test
    public void fetchesTheBackendGearTypes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final GearListTask.Return[] result = new GearListTask.Return[1];
        new GearListTask(activity, new GearListTask.GearListTaskListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onDone(GearListTask.Return ret) {
                result[0] = ret;
            }
        }).execute();

        TestUtil.idleUntil(() -> result[0] != null);
        assertEquals(1, result[0].getStatus());
        assertEquals(3, result[0].getGearList().size());
        assertEquals("microphones", result[0].getGearList().get(0).getKey());
    }
}
