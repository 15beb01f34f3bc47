package com.telvovik.sfdcmobile.INI;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Una sezione del file INI: le chiavi restano nell'ordine del file.
 */
public class INISection {
    private String name;
    private Map<String, Object> properties = new LinkedHashMap<String, Object>();

    public INISection(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
