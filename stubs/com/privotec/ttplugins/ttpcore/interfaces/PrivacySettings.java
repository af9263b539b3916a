// Stand-in for the host framework's privacy settings (served nowhere): the members the plug-ins
// call. In Java, as its getters are called both as methods and as properties.
package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.enums.AudienceMode;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;

public interface PrivacySettings {
    interface ConsentFormListener {
        void onConsentFormWillBeShown();
    }

    ConsentType getConsent();

    String getConsentStr();

    AudienceMode getAudienceMode();

    String getVersion();

    boolean isCcpaJurisdiction();

    boolean isCcpaDoNotSellMode();

    void addConsentFormListener(ConsentFormListener listener);
}
