/*
 * Checks that the permission guide picks its page by the manufacturer ShadowBuild reports. The
 * manufacturer is set before each guide is created, and a settings activity is registered with the
 * package manager so the guide's button has a target to start. The brand picker then swaps the
 * page in place, and a manufacturer the app does not list falls back to the other fragment.
 */
package com.alberia.marathon.ui.permission;

import static com.alberia.marathon.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.marathon.AppDriver;
import com.alberia.marathon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PermissionJobsTest {

    /**
     * A Huawei phone gets its brand's page and the button to its auto-start settings; another brand picked
     * from the list shows its steps without buttons; a phone of an unlisted maker gets the other page.
     */
    @Test
    public void brandPageOpensAutoStartSettingsOtherPhonesGetTheOtherPage() {
        // Set before the guide is created, since the guide reads it when choosing its page.
        ShadowBuild.setManufacturer("HUAWEI");
        ComponentName startup = new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
        // Registering this component makes it resolvable, so the auto-start button can start it
        // and the started intent can be compared below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(startup);
        PermissionAct guide = AppDriver.meRow(AppDriver.next(AppDriver.signedIn("13915000031", "pass1234")), R.id.per_layer);
        // Idling the main looper lets the fragment transaction commit before the page is
        // inspected.
        ShadowLooper.idleMainLooper();

        assertEquals("华为", text(guide, R.id.phoneTypeTv));
        assertTrue(guide.getSupportFragmentManager().findFragmentById(R.id.contentFl) instanceof PermissionFrag);
        assertEquals(guide.getString(R.string.permission_content_2),
                text(guide, R.id.permissionContentTv1));
        View autoStart = guide.findViewById(R.id.permissionCB1);
        assertEquals(View.VISIBLE, autoStart.getVisibility());
        autoStart.performClick();
        assertEquals(startup, shadowOf(guide).getNextStartedActivity().getComponent());

        guide.findViewById(R.id.changeDeviceIv).performClick();                // another brand's steps: no buttons
        ShadowLooper.idleMainLooper();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView().getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("小米", text(guide, R.id.phoneTypeTv));
        View page = guide.getSupportFragmentManager().findFragmentById(R.id.contentFl).getView();
        assertEquals(guide.getString(R.string.permission_content_6),
                text(page, R.id.permissionContentTv1));
        assertEquals(View.GONE, page.findViewById(R.id.permissionCB1).getVisibility());

        ShadowBuild.setManufacturer("Google");
        // A fresh guide built directly rather than from the Me tab, since only the manufacturer
        // decides which page it shows.
        PermissionAct other = Robolectric.buildActivity(PermissionAct.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("其他", text(other, R.id.phoneTypeTv));
        assertTrue(other.getSupportFragmentManager().findFragmentById(R.id.contentFl) instanceof OhterFrag);
    }
}
