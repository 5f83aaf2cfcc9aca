package app.storage;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContextStringFactoryTest {

    @Test
    public void theStorageNameIsThePackageName() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.briletro.amber", ContextStringFactory.create(() -> context).get());
    }
}
