/*
 * Holds one selection request: its code, name, option labels, and the chosen option or options.
 */
package com.mivelin.model;

import java.util.ArrayList;

public class SelectParam {
    public int requestCode;

    public String name;

    public int selectedOption;

    public ArrayList<String> optionLabels;

    public ArrayList<Integer> selectedOptions = new ArrayList<>();
}
