package com.telvovik.sfdcmobile.Classes;

import com.telvovik.sfdcmobile.Classes.Db.BaseTable;
import com.telvovik.sfdcmobile.Classes.Db.TableField;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * One field value of a Transaction. transaction_id stores the _id of the owning row.
 */
public class TransactionField extends BaseTable {

    /**
     * Istanza unica della tabella, utilizzata solo per la creazione
     */
    public static final TransactionField INSTANCE;
    static {
        // Schema template for SystemDbHelper, never used as a data row.
        INSTANCE = new TransactionField();
    }

    /**
     * SystemDb instantiates this class by reflection, so it needs the public no-argument
     * constructor.
     */
    public TransactionField() {
        super(new LinkedList<TableField>(Arrays.asList(
                new TableField("field", String.class, 255, true),
                new TableField("description", String.class, 255, true),
                new TableField("transaction_id", Transaction.class, 0, true)
        )));
    }

    @Override
    public String table() { return "trans_field"; }
    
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
     * Imposta il valore del field
     * @param description il valore
     */
    public void setDescription(String description) {
        setValue("description", description);
    }
    
    /**
     * Restituisce il valore del field
     * @return Valore del field
     */
    public String setDescription() {
        // Reads the stored description and returns null if it was never set.
        return getValue("description", String.class, "");
    }
    
    /**
     * Restituisce la transazione di riferimento
     * @return transazione di riferimento
     */
    public Transaction getTransaction() {
        return getValue("transaction_id", Transaction.class, null);
    }
    
    /**
     * Imposta la transazione di riferimento
     * @param transaction transazione di riferimento
     */
    public void setTransaction(Transaction transaction) {
        // The Transaction must be inserted before this row is saved. An unsaved one is written as
        // NULL and violates NOT NULL.
        setValue("transaction_id", transaction);
    }

}
