package com.obrorio.android.params;

import java.util.Map;

/**
 * What the app tells about its user, sent as the extended params.
 */
public interface ExtendedConfig {
    interface Gender {
        char getUrlChar();
    }

    interface PayerProfile {
        String getValue();
    }

    Gender getGender();

    /**
     * These are boxed types, so each value can be null.
     */
    Integer getAge();

    Integer getLevel();

    PayerProfile getPayerProfile();

    Map getBalances();

    String getBalance();

    Long getUserCreationTimestamp();

    Long[] getVisitTimestamps();

    Integer[] getVisitLengths();
}
