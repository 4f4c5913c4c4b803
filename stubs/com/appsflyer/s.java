// Stand-in for the AppsFlyer SDK (an ad-attribution service, not rebuilt): the deep-link callback type only.
package com.appsflyer;

import java.util.Map;

public class s {
    public interface c {
        void ˊ(Map<String, String> map);

        void ˎ(String errorMessage);
    }
}
