/*
 * Allergy entry with a name, an id and a selection flag stored as text.
 */
package com.talvelio.easyeat.datatypes;

//########## EEAllergy ###########//

public class EEAllergy implements java.io.Serializable {

    private String selected = "";
    private String name = "";
    private String uuid = "";

    //########## G / S ###########//

    public boolean isChecked() {
        // Boolean.valueOf yields true only for "true" in any letter case, so the empty default
        // reads as unchecked; setChecked writes back "true" or "false".
        return Boolean.valueOf(selected);
    }

    public void setChecked(boolean val) {
        selected = String.valueOf(val);
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return uuid;
    }
}
