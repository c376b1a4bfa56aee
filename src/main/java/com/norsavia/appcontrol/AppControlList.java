package com.norsavia.appcontrol;

import com.dorrarex.components.utils.annotations.PublicAPI;

/**
 * Interface provides an ability to control what applications
 * are permitted for launch and what are not by the list of AppControlItem instances.
 */
@PublicAPI
public interface AppControlList {

    /**
     * Add application to the control list.
     *
     * @param appControlItem - an instance of AppControlItem that will be added to the list.
     * @see AppControlFactory#createItem(String, com.norsavia.appcategorizer.AppCategory)
     */
    void addItem(AppControlItem appControlItem);

    /**
     * Get current items count in the list.
     *
     * @return integer value that represents current items count in the list.
     */
    int getItemsCount();

    /**
     * Get an AppControlItem from the list by the specified index.
     *
     * @param index - index of the element in the list.
     * @return the AppControlItem at the specified index.
     */
    AppControlItem getItem(int index);

    /**
     * Delete an AppControlItem from the list by specified index.
     *
     * @param index - index of the element in the list that will be deleted from the list.
     * @return <b>true</b> - if the element was deleted.
     */
    boolean deleteItem(int index);

    /**
     * Clear the list (delete all elements from the list).
     */
    void clear();
}
