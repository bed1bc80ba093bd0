/*
 * Checks that building two date-picker peers activates their managed types by name and in order,
 * with Robolectric replacing TypeManager.Activate by a shadow that only records the type name.
 */
package brabevel;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mono.android.TypeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** brabevel's Java peers of managed types, built as the Mono runtime builds them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PeersTest.ShadowTypeManager.class)
public class PeersTest {

    /** Records the managed types the peers activate. */
    @Implements(TypeManager.class)
    public static class ShadowTypeManager {
        /**
         * Static and never cleared, so it collects every activation since the shadow loaded; the
         * exact-list assertion relies on these two constructions being the only ones.
         */
        static final List<String> activated = new ArrayList<String>();

        @Implementation
        protected static void Activate(String typeName, String sig, Object instance, Object[] parameterList) {
            activated.add(typeName);
        }
    }

    @Test
    public void datePickerDialogsActivateTheirManagedTypes() {
        new GregorianAndHebrewDatePickerDialog();
        new MonthYearPickerDialog();
        // Order matters: each constructor activates at once, so the list follows construction
        // order.
        assertEquals(Arrays.asList("JalteFen.Mobile.Droid.SDK.GregorianAndHebrewDatePickerDialog, JalteFen.Mobile.Droid.SDK",
                "JalteFen.Mobile.Droid.SDK.MonthYearPickerDialog, JalteFen.Mobile.Droid.SDK"), ShadowTypeManager.activated);
    }
}
