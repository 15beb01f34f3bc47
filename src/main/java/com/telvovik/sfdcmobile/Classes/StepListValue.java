package com.telvovik.sfdcmobile.Classes;

import com.telvovik.sfdcmobile.Classes.Db.BaseTable;
import com.telvovik.sfdcmobile.Classes.Db.TableField;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Value of a step list. The step_list column stores the _id of the owning StepList row.
 */
public class StepListValue extends BaseTable {
    
    /**
     * Istanza unica della tabella, utilizzata solo per la creazione
     */
    public static final StepListValue INSTANCE;
    static {
        // Schema template for SystemDbHelper, never used as a data row.
        INSTANCE = new StepListValue();
    }

    /**
     * SystemDb instantiates this class by reflection, so it needs the public no-argument
     * constructor.
     */
    public StepListValue() {
        // color holds at most 6 characters. setColor drops a leading "#", so "#FF8800" is stored
        // as "FF8800".
        super(new LinkedList<TableField>(Arrays.asList(
                new TableField("key", String.class, 255, true),
                new TableField("description", String.class, 255, false),
                new TableField("color", String.class, 6, false),
                new TableField("step_list", StepList.class, 0, true)
        )));
    }

    /**
     * Costruttore della tabella, utilizzare {@link com.telvovik.sfdcmobile.Classes.Db.SystemDb#insert(BaseTable)} per aggiungere un elemento al database
     * @param key Chiave
     * @param description Descrizione
     * @param step_list StepList di appartenazne
     */
    public StepListValue(String key, String description, StepList step_list) {
        // color is not set here and stays null until setColor is called.
        this();
        setKey(key);
        setDescription(description);
        // Only an inserted StepList is written as its _id. An unsaved one is written as NULL, so
        // the NOT NULL column makes the insert fail.
        setStepList(step_list);
    }
    
    @Override
    public String table() { return "step_list_values"; }
    
    /**
     * Imposta la chiave
     * @param key Chiave
     */
    public void setKey(String key) { setValue("key", key); }
    
    /**
     * Restituisce la chiave
     * @return Chiave
     */
    public String getKey() { return getValue("key", String.class, ""); }
    
    /**
     * Imposta la descrizione
     * @param description Descrizione
     */
    public void setDescription(String description) { setValue("description", description); }
    
    /**
     * Restituisce la descrizione
     * @return Descrizione
     */
    public String getDescription() { return getValue("description", String.class, ""); }
    
    /**
     * Imposta lo StepList di appartenenza
     * @param step_list StepList
     */
    public void setStepList(StepList step_list) { setValue("step_list", step_list); }
    
    /**
     * Restituisce lo StepList di appartenenza
     * @return StepList
     */
    public StepList getStepList() { return getValue("step_list", StepList.class, null); }
    
    /**
     * Imposta il colore
     * @param color Color in formato HTML
     */
    public void setColor(String color) { setValue("color", color.startsWith("#") ? color.substring(1) : color); }
    
    /**
     * Restituisce il colore
     * @return Color in formato HTML
     */
    public String getColor() { return getValue("color", String.class, ""); }
    
}
