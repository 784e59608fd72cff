/*
 * Passes non-null text to the shared logger, tagged "MessageFactory" and written to the file named
 * by FileUtils.otaFileName.
 */
package com.talvazo.usblib.message;

import com.talvazo.usblib.utils.FileUtils;
import com.talvazo.usblib.utils.LogUtils;

public class MessageFactory {
    public static void log(String msg){
         if(msg!=null){
            LogUtils.writeLog("MessageFactory", FileUtils.otaFileName, msg);
        }
    }

}
