package com.belmeza.catcconnect.model;

/**
 * A row of the main list: a section header or an entry.
 */
public interface Item {

    boolean isSection();
}
