package com.telvovik.sfdcmobile.Classes;

import com.telvovik.sfdcmobile.Classes.Db.BaseTable;
import com.telvovik.sfdcmobile.Classes.Db.TableField;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Row of the step_list table. The field list both defines the columns that SystemDbHelper creates
 * and holds this row's values.
 */
public class StepList extends BaseTable {
    
    /**
     * Istanza unica della tabella, utilizzata solo per la creazione
     */
    public static final StepList INSTANCE;
    static {
        // Template listed in SystemDbHelper so that table() and getCreate() can build the schema.
        // It is used only for that and holds no row data.
        INSTANCE = new StepList();
    }

    /**
     * This public no-argument constructor must stay: SystemDb builds rows by reflection with
     * newInstance() when loading.
     */
    public StepList() {
        super(new LinkedList<TableField>(Arrays.asList(
                new TableField("function", String.class, 255, true),
                new TableField("field", String.class, 255, true),
                new TableField("description_key", String.class, 255, false),
                new TableField("description_value", String.class, 255, false)
        )));
    }

    /**
     * Cosruttore della tabella, utilizzare {@link com.telvovik.sfdcmobile.Classes.Db.SystemDb#insert(BaseTable)} per aggiungere un elemento al database
     * @param function ID funzione
     * @param field ID Field
     * @param description_key Key
     * @param description_value Value
     */
    public StepList(String function, String field, String description_key, String description_value) {
        // this() must run first, because the setters write into the field list it creates. A null
        // argument is ignored by setValue, so that column stays null.
        this();
        setFunction(function);
        setField(field);
        setDescriptionKey(description_key);
        setDescriptionValue(description_value);
    }

    @Override
    public String table() {
        // Existing databases are rebuilt only on upgrade, so renaming this table also requires
        // raising DATABASE_VERSION.
        return "step_list";
    }
    
    /**
     * Imposta la funzione
     * @param function ID funzione
     */
    public void setFunction(String function) {
        setValue("function", function);
    }

    /**
     * Restituisce la funzione
     * @return ID della funzione
     */
    public String getFunction() {
        // The default "" is returned only if the field is missing. A field that was never set
        // returns null.
        return getValue("function", String.class, "");
    }

    /**
     * Imposta l'ID del field
     * @param field ID del field
     */
    public void setField(String field) {
        setValue("field", field);
    }

    /**
     * Restituisce l'ID del field
     * @return ID del field
     */
    public String getField() {
        return getValue("field", String.class, "");
    }

    /**
     * Imposta la chiave
     * @param description_key Chiave
     */
    public void setDescriptionKey(String description_key) {
        setValue("description_key", description_key);
    }

    /**
     * Restituisce la chiave
     * @return Chiave
     */
    public String getDescriptionKey() {
        return getValue("description_key", String.class, "");
    }

    /**
     * Imposta il valore
     * @param description_value Valore
     */
    public void setDescriptionValue(String description_value) {
        setValue("description_value", description_value);
    }

    /**
     * Restituisce il valore
     * @return Valore
     */
    public String getDescriptionValue() {
        return getValue("description_value", String.class, "");
    }

}
