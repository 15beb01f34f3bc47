/*
 * Drives SettingActivity through Robolectric. It seeds a login badge and a sync date into
 * SettingsApplication, opens the screen, then uses the save menu item twice: first with an empty
 * port, then with valid values. What the activity saves is read back through a separate
 * SettingsApplication on the same application.
 */
package com.telvovik.sfdcmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void editSaveAndReset() {
        SettingsApplication settings = new SettingsApplication(RuntimeEnvironment.getApplication());
        settings.setLoginBadge("12345678");
        settings.setSystemSync(new Date());
        // setup() takes the activity through create, start and resume, so its fields are already
        // filled from the settings: port 23 and the hybrid behavior.
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("23", ((EditText) activity.findViewById(R.id.setting_port_text)).getText().toString());
        assertTrue(((RadioButton) activity.findViewById(R.id.program_behavior_hibrid)).isChecked());

        ((EditText) activity.findViewById(R.id.setting_host_name_text)).setText("sfdc.local");
        ((EditText) activity.findViewById(R.id.setting_port_text)).setText("");
        // An empty port makes save show a toast and stop there: the activity stays open, and the
        // host typed above is not stored.
        shadowOf(activity).clickMenuItem(R.id.setting_save);
        assertTrue(ShadowToast.showedToast("Porta non valida"));
        assertFalse(activity.isFinishing());
        assertEquals("", settings.getHost());

        ((EditText) activity.findViewById(R.id.setting_port_text)).setText("2323");
        ((EditText) activity.findViewById(R.id.setting_client_name_text)).setText("terminale1");
        ((RadioButton) activity.findViewById(R.id.setting_behavior_offline)).setChecked(true);
        // The sync date is reset before saving, and both the saved date and the label are checked
        // after the save.
        activity.findViewById(R.id.setting_reset_date_sync).performClick();
        shadowOf(activity).clickMenuItem(R.id.setting_save);

        assertTrue(activity.isFinishing());
        assertEquals("sfdc.local", settings.getHost());
        assertEquals(2323, settings.getPort());
        assertEquals("terminale1", settings.getClientName());
        assertEquals(SettingsApplication.BehaviorType.OFFLINE, settings.getBehavior());
        // needLogin is expected to be true after saving, even though a login badge was set before
        // launch.
        assertTrue(settings.needLogin());
        // The reset puts the sync date at the epoch, 0 ms. The label shows that date in the
        // dd/MM/yyyy HH:mm:ss pattern and the default time zone.
        assertEquals(0, settings.getSystemSync().getTime());
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(0)),
                ((TextView) activity.findViewById(R.id.setting_date_last_sync)).getText().toString());
    }
}
