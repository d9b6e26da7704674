/*
 * Header row carrying a label, whose isSectionHeader returns true so lists of IListViewItem can
 * separate it from person rows.
 */
package com.wellatix.model;

import com.wellatix.interfaces.IListViewItem;

public class ListSectionHeader implements IListViewItem {

    private String header = "";

    public ListSectionHeader(String sectionHeader) {
        this.header = sectionHeader;
    }

    public String getSectionHeader() {
        return header;
    }

    public boolean isSectionHeader() {
        return true;
    }
}
