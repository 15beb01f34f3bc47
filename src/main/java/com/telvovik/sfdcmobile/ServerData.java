/*
 * Holds the configuration the server sends as INI text. loadFromConfig parses the text into a
 * Function list sorted by position, and the same parser then answers the [sistema] options. The
 * raw text is kept so that storeToCache can save it in settings and loadFromCache can parse it
 * again. A time offset turns local dates into server-relative ones.
 */
package com.telvovik.sfdcmobile;

import android.content.Context;

import com.telvovik.sfdcmobile.INI.INIParser;
import com.telvovik.sfdcmobile.INI.INISection;
import com.telvovik.sfdcmobile.SFDC.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Configurazione ricevuta dal server (testo INI): funzioni, opzioni di sistema e scarto tra
 * l'orario del server e quello del terminale.
 */
public class ServerData {
    public List<Function> funzioni = new ArrayList<Function>();
    private INIParser ini;
    private String configText;
    /**
     * Milliseconds added to a local time to get server time; it stays 0 until setServerTime
     * receives a server date.
     */
    private long timeOffset = 0;

    /**
     * Carica funzioni e passi dal testo; false se il testo non ha [funzioni] o non si legge, e in
     * quel caso i dati già caricati restano.
     */
    public boolean loadFromConfig(String text, Context context) {
        // Results go into locals and reach the fields only at the end, so a failed load leaves the
        // earlier functions, parser and text intact.
        List<Function> functions = new ArrayList<Function>();
        INIParser parser = new INIParser(text);
        INISection section = parser.getSection("funzioni");
        if (section == null) return false;
        try {
            for (String id : section.getProperties().keySet()) {
                functions.add(new Function(id, parser));
            }
        } catch (RuntimeException e) {
            return false;
        }
        Collections.sort(functions, new Comparator<Function>() {
            @Override
            public int compare(Function a, Function b) {
                // Functions sharing a position keep their file order, because Collections.sort is
                // stable.
                return a.position - b.position;
            }
        });
        funzioni = functions;
        ini = parser;
        configText = text;
        return true;
    }

    public void storeToCache(SettingsApplication settings) {
        // Nothing is stored before a successful load, since configText is null until then.
        if (configText != null) settings.setConfigFile(configText);
    }

    public boolean loadFromCache(SettingsApplication settings, Context context) {
        return loadFromConfig(settings.getConfigFile(), context);
    }

    public boolean isLoaded() {
        return ini != null;
    }

    public void setServerTime(Date server, Date local) {
        // Example: a server time of 10:00:05 against a local 10:00:00 gives 5000 ms. A null server
        // date resets the offset to 0.
        timeOffset = server == null ? 0 : server.getTime() - local.getTime();
    }

    public Date getFixedDate(Date date) {
        return new Date(date.getTime() + timeOffset);
    }

    public int getBadgeOffset() {
        // Before any load, or when the key is missing or not an integer, badge_offset and
        // badge_len read as 0.
        return isLoaded() ? ini.getValue("sistema", "badge_offset", Integer.class, 0) : 0;
    }

    public int getBadgeLen() {
        return isLoaded() ? ini.getValue("sistema", "badge_len", Integer.class, 0) : 0;
    }

    public boolean useGps() {
        return isLoaded() && ini.getValue("sistema", "gps", Boolean.class, false);
    }

    public boolean useLogon() {
        return isLoaded() && ini.getValue("sistema", "logon", Boolean.class, false);
    }
}
