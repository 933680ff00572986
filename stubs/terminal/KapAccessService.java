// Stand-in for the terminal's `kap_access` system service (the KAP access controller behind
// com.landicorp.pinpad.KapAccessManager): a table of private KAPs and the uids allowed each.
package terminal;

import android.os.Binder;

import com.landicorp.pinpad.IKapAccessController;
import com.landicorp.pinpad.KapId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KapAccessService extends IKapAccessController.Stub {
    private static final int GRANT = 0;
    private static final int DENY = 1;

    /** (region id, KAP number) -> uids allowed to use that private KAP */
    private final Map<List<Integer>, Set<Integer>> table = new LinkedHashMap<>();

    private static KapAccessService sCurrent;

    /** A new, empty service; StandIns registers it and tests reach it through {@link #current()}. */
    static synchronized KapAccessService fresh() {
        sCurrent = new KapAccessService();
        return sCurrent;
    }

    /** The service that StandIns.install() registered last. */
    public static synchronized KapAccessService current() {
        return sCurrent;
    }

    /** Host side: allows {@code uid} to use the private KAP {@code regionId}/{@code kapNum}. */
    public synchronized void grant(int regionId, int kapNum, int uid) {
        List<Integer> key = Arrays.asList(regionId, kapNum);
        Set<Integer> uids = table.get(key);
        if (uids == null) {
            uids = new HashSet<>();
            table.put(key, uids);
        }
        uids.add(uid);
    }

    /** The private KAPs that the calling uid is allowed to use. */
    @Override
    public synchronized KapId[] getAccessiblePrivateKapIds() {
        int uid = Binder.getCallingUid();
        List<KapId> ids = new ArrayList<>();
        for (Map.Entry<List<Integer>, Set<Integer>> e : table.entrySet()) {
            if (e.getValue().contains(uid)) {
                ids.add(new KapId(e.getKey().get(0), e.getKey().get(1)));
            }
        }
        return ids.toArray(new KapId[0]);
    }

    @Override
    public synchronized int checkKapAccess(int regionId, int kapNum, int uid) {
        Set<Integer> uids = table.get(Arrays.asList(regionId, kapNum));
        return (uids != null && uids.contains(uid)) ? GRANT : DENY;
    }
}
