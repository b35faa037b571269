/*
 * A header row of the main list; isSection is true, so clicking it shows nothing.
 */
package com.belmeza.catcconnect.model;

public class Section implements Item {

    private final String title;

    public Section(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean isSection() {
        return true;
    }
}
