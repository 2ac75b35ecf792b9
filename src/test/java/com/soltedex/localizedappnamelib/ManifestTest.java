/*
 * Looks up the permission through the generated Manifest constant in Robolectric's package
 * manager, then asserts its full name and its protection level.
 */
package com.soltedex.localizedappnamelib;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.pm.PermissionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Run in underforever's execution alone: the permission that GCM's manifest check asks of it. */
@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    @Test
    public void c2dMessageIsThePermissionThatUnderforeverDeclaresForGcm() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // getPermissionInfo throws NameNotFoundException when the manifest lacks the permission,
        // which fails the test.
        PermissionInfo declared = application.getPackageManager().getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
        // checkManifest builds the name from the package, e.g.
        // net.elveren.underforever.permission.C2D_MESSAGE.
        assertEquals(application.getPackageName() + ".permission.C2D_MESSAGE", declared.name);
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, declared.getProtection());
    }
}
