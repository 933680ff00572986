/*
 * Tests KapAccessManager against the KapAccessService table that StandIns.install() sets up. The
 * table maps a region and KAP number to granted uids. The tests cover how the manager lists the
 * caller's private KAPs, which uids and KAPs it passes without a grant, and what it gives when the
 * service is not registered.
 */
package com.landicorp.pinpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import terminal.KapAccessService;
import terminal.StandIns;

@RunWith(RobolectricTestRunner.class)
public class KapAccessManagerTest {
    /**
     * A uid other than this process's own, so its grants must not appear in this process's list.
     */
    private static final int APP = 10050;

    /**
     * Joins the ids as "region/kap", separated by spaces, in the order the manager returns them.
     */
    private static String ids(KapId[] ids) {
        StringBuilder sb = new StringBuilder();
        for (KapId id : ids) {
            sb.append(id.mRegionId).append('/').append(id.mKapNum).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void listsAccessibleKapsAndChecksAccess() throws Exception {
        StandIns.install();
        KapAccessService kaps = KapAccessService.current();
        kaps.grant(2, 3, Process.myUid());
        kaps.grant(4, 1, APP);
        kaps.grant(5, 0, Process.myUid());
        KapAccessManager manager = new KapAccessManager();

        // Only the KAPs granted to this process's uid are listed; (4,1), granted to APP, is left
        // out.
        assertEquals("2/3 5/0", ids(manager.getAccessiblePrivateKapIds()));
        // 0 means granted and 1 denied; a grant covers one uid and one KAP, so APP + 1 and (2,3)
        // for APP are denied.
        assertEquals(0, manager.checkKapAccess(4, 1, APP));
        assertEquals(1, manager.checkKapAccess(4, 1, APP + 1));
        assertEquals(1, manager.checkKapAccess(2, 3, APP));
    }

    @Test
    public void rootSystemGskAndEgsksAreGrantedWithoutTheService() throws Exception {
        StandIns.install(); // its table grants nothing
        KapAccessManager manager = new KapAccessManager();
        // Nothing is granted, yet uid 0 and SYSTEM_UID pass, and region 0 passes for any uid for
        // KAP numbers 0 through 15 but not 16; region 1 does not pass.
        assertEquals(0, manager.checkKapAccess(7, 1, 0));
        assertEquals(0, manager.checkKapAccess(7, 1, Process.SYSTEM_UID));
        assertEquals(0, manager.checkKapAccess(0, 0, APP));
        assertEquals(0, manager.checkKapAccess(0, 1, APP));
        assertEquals(0, manager.checkKapAccess(0, 15, APP));
        assertEquals(1, manager.checkKapAccess(0, 16, APP));
        assertEquals(1, manager.checkKapAccess(1, 0, APP));
    }

    @Test
    public void withoutTheServiceNothingIsListedAndAccessIsDenied() throws Exception {
        // With the service unregistered, even uid 0 in region 0, which passes in the test above,
        // is denied.
        ShadowServiceManager.setServiceAvailability(KapAccessManager.SERVICE_NAME, false);
        KapAccessManager manager = new KapAccessManager();
        assertNull(manager.getAccessiblePrivateKapIds());
        assertEquals(1, manager.checkKapAccess(0, 0, 0));
    }
}
