package com.telvovik.sfdcmobile.INI;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Una sezione del file INI: le chiavi restano nell'ordine del file.
 */
public class INISection {
    private Map<String, Object> properties = new LinkedHashMap<String, Object>();

    public Map<String, Object> getProperties() {
        return properties;
    }
}
