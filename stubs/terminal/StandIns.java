package terminal;

import com.landicorp.android.eptapi.service.IMasterController;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.pinpad.IKapAccessController;
import com.landicorp.pinpad.KapAccessManager;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * The host's part: registers the terminal's service stand-ins with Robolectric's service manager.
 * Robolectric clears that registry for each test, so tests call install() before they start.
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
