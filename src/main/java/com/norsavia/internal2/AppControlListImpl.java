package com.norsavia.internal2;

import com.norsavia.appcontrol.AppControlItem;
import com.norsavia.appcontrol.AppControlList;

import java.util.List;

/**
 * An application control list over the stored list, guarded by the controller's lock.
 */
public class AppControlListImpl implements AppControlList {
    private final List<AppControlItem> list;
    private final Object lock;

    public AppControlListImpl(List<AppControlItem> list, Object lock) {
        this.list = list;
        this.lock = lock;
    }

    @Override
    public void addItem(AppControlItem appControlItem) {
        synchronized (lock) {
            list.add(appControlItem);
        }
    }

    @Override
    public int getItemsCount() {
        synchronized (lock) {
            return list.size();
        }
    }

    @Override
    public AppControlItem getItem(int index) {
        synchronized (lock) {
            return list.get(index);
        }
    }

    @Override
    public boolean deleteItem(int index) {
        synchronized (lock) {
            if (index < 0 || index >= list.size()) {
                return false;
            }
            list.remove(index);
            return true;
        }
    }

    @Override
    public void clear() {
        synchronized (lock) {
            list.clear();
        }
    }
}
