// The host's part of the stand-ins: registers the terminal's services with Robolectric.
package terminal;

import com.landicorp.android.eptapi.service.IMasterController;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.pinpad.IKapAccessController;
import com.landicorp.pinpad.KapAccessManager;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * The host's part: registers the terminal's service stand-ins with Robolectric's service manager.
 * The registry outlives a test, so each test calls install() first to start from fresh stand-ins.
 */
public final class StandIns {
    private StandIns() {
    }

    public static TerminalService install() {
        TerminalService service = new TerminalService();
        service.add(new FlashLightModule());
        service.add(new LedModule());
        service.add(new FiscalModule());
        service.add(new NfcReaderModule(service));
        service.add(new SignPadModule(service));
        service.add(new SerialPortModule());
        service.add(new EmvKernelModule(service));
        ShadowServiceManager.addBinderService(KapAccessManager.SERVICE_NAME, IKapAccessController.class, KapAccessService.fresh());
        ShadowServiceManager.addBinderService(MasterController.SERVICE_NAME, IMasterController.class, service);
        return service;
    }
}
