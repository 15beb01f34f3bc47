package com.telvovik.sfdcmobile.Classes;

import com.telvovik.sfdcmobile.Classes.Db.BaseTable;
import com.telvovik.sfdcmobile.Classes.Db.TableField;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;

/**
 * A generated transaction: its function, its generation date and its send date. TransactionField
 * rows point to it through transaction_id.
 */
public class Transaction extends BaseTable {

    /**
     * Istanza unica della tabella, utilizzata solo per la creazione
     */
    public static final Transaction INSTANCE;
    static {
        // Schema template listed in SystemDbHelper, never used as a data row.
        INSTANCE = new Transaction();
    }

    /**
     * SystemDb instantiates this class by reflection, so it needs the public no-argument
     * constructor.
     */
    public Transaction() {
        super(new LinkedList<TableField>(Arrays.asList(
                // ID della funzione
                new TableField("function_id", String.class, 255, true),
                // Descrizione della transazione
                new TableField("function_description", String.class, 255, false),
                // Data di generazione della transazione
                new TableField("date", Date.class, 0, true),
                // Data di invio della transazione
                new TableField("date_sent", Date.class, 0, false)
        )));
    }

    /**
     * Costruttore della Transazione, utilizzare {@link com.telvovik.sfdcmobile.Classes.Db.SystemDb#insert(BaseTable)} per aggiungere un elemento al database
     * @param function_id Identificativo funzione
     * @param function_description Descrizione
     * @param date Data di generazione
     * @param date_sent Data di inivio
     */
    public Transaction(String function_id, String function_description, Date date, Date date_sent) {
        // Values are written directly on the fields rather than through setValue, so null
        // arguments are kept. setValue would ignore a null and return false.
        this();
        // getField returns null for an unknown name, so these names must match the ones declared
        // in the no-argument constructor.
        getField("function_id").setValueString(function_id);
        getField("function_description").setValueString(function_description);
        // Dates are stored as milliseconds since the epoch in INTEGER columns. A null date_sent
        // stays NULL.
        getField("date").setValueDate(date);
        getField("date_sent").setValueDate(date_sent);
    }
    
    @Override
    public String table() { return "trans"; }
    
    /**
     * Imposta l'ID della funzione
     * @param function_id ID della funzione
     */
    public void setFunctionId(String function_id) {
        setValue("function_id", function_id);
    }
    
    /**
     * Restituisce l'ID della funzione
     * @return ID della funzione
     */
    public String getFunctionId() {
        return getValue("function_id", String.class, "");
    }
    
    /**
     * Imposta la descrizione della transazione
     * @param function_description Descrizione
     */
    public void setFunctionDescription(String function_description) {
        setValue("function_description", function_description);
    }
    
    /**
     * Restituisce la descrizione
     * @return Descrizione
     */
    public String getFunctionDescription() {
        return getValue("function_description", String.class, "");
    }
    
    /**
     * Imposta la data di generazione della transazione
     * @param date Data di generazione
     */
    public void setFunctionDate(Date date) { setValue("date", date); }
    
    /**
     * Restituisce la data di generazione della transazione
     * @return Data di generazione
     */
    public Date getFunctionDate() { return getValue("date", Date.class, null); }
    
    /**
     * Imposta la data di invio della transazione
     * @param date_sent Data di invio
     */
    public void setFunctionDateSent(Date date_sent) { setValue("date_sent", date_sent); }
    
    /**
     * Restituisce la data di invio della transazione
     * @return Data di invio
     */
    public Date getFunctionDateSent() { return getValue("date_sent", Date.class, null); }
    
}
