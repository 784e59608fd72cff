/*
 * Runs the app end to end on Phone as a single JUnit test, choosing the earphone from the earphone
 * system property. The sample mode opens FotaSamplerActivity, clicks its service and update
 * buttons and runs the looper for 1.5 s after each click. Every other mode serves a release (by
 * default one step above the earphone's default version), attaches the earphone and runs for up to
 * 60 s. It prints the firmware version before and after, so the result shows in the output.
 */
package standin;

import com.samsung.android.app.earphonetypec.R;
import com.samsung.android.app.earphonetypec.ui.sample_ui.FotaSamplerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The start command: runs the app on the phone stand-in (see README). -Dearphone=bes, synaptics,
 * realtek or sample; -Dversion the earphone's firmware, -Dserver the server's.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        String kind = System.getProperty("earphone", "bes");
        Phone phone = new Phone(System.out);
        if (kind.equals("sample")) {
            FotaSamplerActivity activity = Robolectric.buildActivity(FotaSamplerActivity.class).setup().get();
            phone.say("FotaSamplerActivity opened");
            activity.findViewById(R.id.startfota_service).performClick();
            phone.say("clicked: start service");
            phone.run(1500);
            activity.findViewById(R.id.startfota_control).performClick();
            phone.say("clicked: start update");
            phone.run(1500);
            return;
        }
        UsbEarphone earphone;
        String server;
        switch (kind) {
            case "synaptics":
                earphone = new SynapticsEarphone(System.getProperty("version", "1.2.3"));
                server = "1.2.4";
                break;
            case "realtek":
                earphone = new RealtekEarphone(System.getProperty("version", "123"));
                server = "124";
                break;
            // Any value other than synaptics or realtek, bes included, selects a BesEarphone with
            // product id 41044 and updates allowed.
            default:
                earphone = new BesEarphone(41044, System.getProperty("version", "0.12_a"), true);
                server = "0.13";
                break;
        }
        File folder = Files.createTempDirectory("firmware").toFile();
        // try-with-resources closes the server once run returns, before the final version line is
        // printed.
        try (FirmwareServer firmwareServer = phone.server(folder, earphone, System.getProperty("server", server))) {
            phone.say("earphone firmware version: " + earphone.firmwareVersion());
            phone.attach(earphone);
            phone.run(60000);
        }
        phone.say("earphone firmware version: " + earphone.firmwareVersion());
    }
}
