package com.wellatix.interfaces;

public interface IListViewItem {

    /**
     * Returns whether this item is a section header or contains person information
     *
     * @return <code>true</code> if this item is a section header
     */
    boolean isSectionHeader();
}
