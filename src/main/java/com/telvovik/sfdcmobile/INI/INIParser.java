package com.telvovik.sfdcmobile.INI;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Legge un testo INI: [sezione], righe chiave=valore divise al primo "=", commenti che iniziano
 * con ";" o "#". Sezioni e chiavi restano nell'ordine del testo.
 */
public class INIParser {
    private Map<String, INISection> sections = new LinkedHashMap<String, INISection>();

    public INIParser(String text) {
        INISection current = null;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                String name = line.substring(1, line.length() - 1).trim();
                current = sections.get(name);
                if (current == null) {
                    current = new INISection();
                    sections.put(name, current);
                }
            } else if (current != null && line.indexOf('=') > 0) {
                int i = line.indexOf('=');
                current.getProperties().put(line.substring(0, i).trim(), line.substring(i + 1).trim());
            }
        }
    }

    public INISection getSection(String name) {
        return sections.get(name);
    }

    /**
     * Restituisce il valore convertito in String, Integer o Boolean; def se la chiave manca o il
     * valore non si converte.
     */
    public <T> T getValue(String section, String key, Class<T> type, T def) {
        INISection s = sections.get(section);
        Object value = s == null ? null : s.getProperties().get(key);
        if (value == null) return def;
        String text = value.toString();
        try {
            if (type == Integer.class) return type.cast(Integer.valueOf(text));
            if (type == Boolean.class) {
                if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) return def;
                return type.cast(Boolean.valueOf(text));
            }
            return type.cast(text);
        } catch (RuntimeException e) {
            return def;
        }
    }
}
