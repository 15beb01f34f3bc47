/*
 * Function definition loaded from an INI configuration: the constructor reads its description and
 * display settings from the function list section and builds its ordered steps from the section
 * named after the function. Display settings come either from a brace-enclosed key=value block
 * after the first semicolon of the description or, when there is no semicolon, from separate
 * per-setting sections. It also keeps the last location and provider reported to it as a location
 * listener, and start has every step clean itself before a run.
 */
package com.telvovik.sfdcmobile.SFDC;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.telvovik.sfdcmobile.Helper;
import com.telvovik.sfdcmobile.INI.INIParser;
import com.telvovik.sfdcmobile.INI.INISection;
import com.telvovik.sfdcmobile.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class Function implements LocationListener {
    private String id;
    public String descrizione;
    public String accelerator;
    private String color;
    public int position;
    public boolean def;
    public int accept_timer;
    public boolean disable_accept_message;
    private String provider;
    private LocationManager locationManager;
    private Location location;

    public LinkedHashMap<String, Step> steps;

    public Function(String nome, INIParser ini) {
        String descString = ini.getValue("funzioni", nome, String.class, "");
        // Limit 2 keeps later semicolons inside the second part. Example:
        // "Sales;{accelerator=S,color=red}" gives description Sales and the block.
        String[] descSplit = descString.split(";", 2);
        id = nome; //Prendo il nome della funzione
        // split always returns at least one element, so the description is always set.
        if (descSplit.length > 0)
            descrizione = descSplit[0];

        if (descSplit.length > 1) {
            Parser extraParse = new Parser();
            // If the block is not brace-enclosed nothing is read, leaving accelerator and color
            // null and position and def at their defaults; the default key is only read in this
            // format.
            if (extraParse.Load(descSplit[1])) {
                accelerator = extraParse.getValue("accelerator", "");
                color = extraParse.getValue("color", "");
                position = extraParse.getValue("position", Integer.class, 0);
                def = extraParse.getValue("default", Boolean.class, false);
            }
        } else {
            // Without a semicolon each setting is looked up under the function's name in its own
            // section.
            accelerator = ini.getValue("funzioni.accel", nome, String.class, "");
            color = ini.getValue("funzioni.color", nome, String.class, "");
            position = ini.getValue("funzioni.position", nome, Integer.class, 0);
        }

        // LinkedHashMap keeps the INI order of steps, which transaction building follows.
        steps = new LinkedHashMap<String, Step>(); //I need a ordered HashMap
        INISection funzioneSection = ini.getSection(nome);
        // Each property of the function's own section becomes one step keyed by the property name.
        for (Map.Entry<String, Object> passoStr : funzioneSection.getProperties().entrySet()) {
            Step nuovoPasso = new Step(passoStr.getValue().toString(), this);
            steps.put(passoStr.getKey(), nuovoPasso);
        }
    }

    public int getColor(Context context) {
        // A null or unknown colour name falls back to the default accelerator colour: "red" gives
        // accelerator_red, "pink" the default.
        switch (color == null ? "default" : color) {
            case "yellow":
                return context.getResources().getColor(R.color.accelerator_yellow);
            case "orange":
                return context.getResources().getColor(R.color.accelerator_orange);
            case "red":
                return context.getResources().getColor(R.color.accelerator_red);
            case "purple":
                return context.getResources().getColor(R.color.accelerator_purple);
            case "green":
                return context.getResources().getColor(R.color.accelerator_green);
            case "blue":
                return context.getResources().getColor(R.color.accelerator_blue);
            case "white":
                return context.getResources().getColor(R.color.accelerator_white);
            case "default":
            default:
                return context.getResources().getColor(R.color.accelerator_default);
        }
    }

    public String getId() {
        return id;
    }

    public String getFormattedId() {
        // The id is padded with spaces by Helper.padRight and then cut to its first three
        // characters, so "ABCD" gives "ABC".
        return Helper.padRight(id, 3, ' ').substring(0, 3);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Keeps the latest fix, which getLocation returns.
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        this.provider = provider;

    }

    @Override
    public void onProviderEnabled(String provider) {
        this.provider = provider;

    }

    @Override
    public void onProviderDisabled(String provider) {
        this.provider = provider;

    }

    public void start() {
        // Calls clean on each step, in step order, so a new run starts over.
        for(Map.Entry<String, Step> step: steps.entrySet()){
            step.getValue().clean();
        }
    }

    public Location getLocation() {
        return location;
    }
}
