package com.pelvemex.sunsettimer;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceIdsTest {

    /** Every id of the first commit's R names a resource of that type and name in the package. */
    @Test
    public void everyPinnedIdResolves() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                String name = type.getSimpleName().equals("style") ? f.getName().replace('_', '.') : f.getName();
                assertEquals(type.getSimpleName() + "/" + name, f.getInt(null),
                        res.getIdentifier(name, type.getSimpleName(), "com.pelvemex.sunsettimer"));
            }
        }
        assertEquals("Halachic Alarms", res.getString(R.string.app_name));
    }
}
