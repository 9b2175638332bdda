/*
 * Masks secret values in each access-log line before the inherited Tomcat access-log valve writes
 * it: log runs every regex key of sensitiveKeyMap over the buffered message, rewrites the buffer
 * with the result, then hands it to the parent.
 */
package com.adventnet.appmanager.tomcatagent.ver5.valve;

import java.io.CharArrayWriter;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.catalina.valves.AccessLogValve;

public class APMAccessLogValve extends AccessLogValve{
/**
 * Keys are regular expressions and values their replacements, applied in HashMap iteration order.
 */
public static HashMap<String, String> sensitiveKeyMap = new HashMap<String, String>();
    static {
        sensitiveKeyMap.put("apikey=[a-f0-9]{32}", "apikey=****");
        sensitiveKeyMap.put("apikey=[a-zA-Z0-9]{35}", "apikey=****");
        sensitiveKeyMap.put("reset_password_token=[A-Za-z0-9]{32}", "reset_password_token=****");
        sensitiveKeyMap.put("license.key=APMI_[A-Fa-f0-9]{64}", "license.key=****");
        sensitiveKeyMap.put("eeSyncKey=[A-Za-z0-9]{24}", "eeSyncKey=****");
    }
    /**
    * Write a message replacing sensitive data.
    *
    * @param inputMsg A buffer containing the final message.
    */
    @Override
    public void log(CharArrayWriter inputMsg){
        try{
            Iterator<String> iter = sensitiveKeyMap.keySet().iterator();
            while(iter.hasNext()) {
                String key = iter.next();
                // The buffer is re-read on each pass, so every pattern works on the text already
                // masked by earlier patterns.
                String input = inputMsg.toString();
                input = input.replaceAll(key, sensitiveKeyMap.get(key));
                // reset empties the writer so the masked text replaces the old contents instead of
                // being appended to them.
                inputMsg.reset();
                inputMsg.write(input);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs outside the try, so the line is still logged when masking throws, possibly with
        // only some patterns applied.
        super.log(inputMsg);
    }
}
