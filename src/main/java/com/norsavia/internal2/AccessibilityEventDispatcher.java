/*
 * Keeps one process-wide registry that maps single accessibility event-type bits to ordered
 * handler lists, and forwards each incoming AccessibilityEvent to the handlers stored under its
 * exact type. Every subscribe or unsubscribe runs while holding the registry lock and rebuilds the
 * shared AccessibilityServiceInfo, which holds the union of subscribed bits and a package filter.
 * It then broadcasts an intent through BroadcastSender. Separately, it counts state listeners: the
 * first one added registers two settings content observers and caches whether the service is
 * enabled, and removing the last one unregisters them.
 */
package com.norsavia.internal2;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import com.dorrarex.components.accessibility.AccessibilityHandlerType;
import com.dorrarex.components.accessibility.KasperskyAccessibility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AccessibilityEventDispatcher  implements AccessibilityEventListener
{
    private static final String TAG = AccessibilityEventDispatcher.class.getSimpleName();

    /**
     * Keys are always single-bit masks such as 1, 2 or 4, never combined masks, because
     * subscribeInternal splits each handler type's mask bit by bit, so one handler key can sit
     * under several bits. Guarded by synchronizing on the map itself. The values are copy-on-write
     * so that dispatch can iterate a list while it changes.
     */
    private final Map<Integer, CopyOnWriteArrayList<AccessibilityHandlerKey>> listenersByEventType = new HashMap<>();

    /**
     * Guarded by its own monitor; whether it is empty decides whether the settings observers are
     * registered.
     */
    final List<AccessibilityServiceStateListener> stateListeners = new LinkedList<>();
    /**
     * Flattened ComponentName of the accessibility service class, passed to AccessibilityHelper to
     * look up the enabled state.
     */
    private final String servicePackageKey;
    final Handler mainHandler;
    final Context context;

    /**
     * The two observers are distinct instances bound to this dispatcher, one per settings URI, so
     * each can be registered and unregistered on its own.
     */
    private final AccessibilitySettingsObserver accessibilityEnabledObserver;
    private final AccessibilitySettingsObserver accessibilityServicesObserver;

    /**
     * One shared instance whose fields updateServiceInfo changes in place; both writers and
     * readers lock on the object itself.
     */
    private final AccessibilityServiceInfo serviceInfo = new AccessibilityServiceInfo();
    private static AccessibilityEventDispatcher instance;

    /**
     * Snapshot taken when the first state listener registers; being package-private, other classes
     * in the package can read or change it.
     */
    boolean accessibilityEnabled;

    private static final byte[] stringTable = {38, 6, 122, 22, 33, -1, 1, 13, -1, -11, -8, 6, 2, -4, 10, 4, -45, 19, 12,
            -14, 5, -3, 12, -69, 18, 1, 16, -12, 5, -2, 16, -13, -15, 12, 3, -14, -7, 1, 25, -23, 4, -9, 8, 15, -29, 4,
            -8, 12, -8, -3, -2, 8, -14, 0, 9, -8, -2, -6, 1, 1, -1, 1, 13, -1, -11, -8, 6, 2, -4, 10, 4, -27, 19, -15,
            12, 3, -14, -7, 1, 13, 77, -69, 51, 11, -3, -64, 60, -11, 17, -4, -12, 12, 0, -9, 13, -76, 52, 11, -3, 2,
            -2, -2, -10, 8, 5, -2, -70, 50, 1, -1, 1, 13, -1, -11, -8, 6, 2, -4, 10, 4, -76, 28, 21, 17, -4, -12, 12, 0,
            -9, 13, -57, 33, -1, 1, 13, -1, -11, -8, 6, 2, -4, 10, 4, 1, -1, 1, 13, -1, -11, -8, 6, 2, -4, 10, 4, -27,
            5, 8, -14, 0, 9, -8, -2};
    private static int cipherKey = 215;

    /**
     * The first caller's Context is kept for the life of the process; Context arguments on later
     * calls are ignored.
     */
    public static synchronized AccessibilityEventDispatcher getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new AccessibilityEventDispatcher(context);
        }
        return instance;
    }

    private AccessibilityEventDispatcher(Context context)
    {
        mainHandler = new Handler(Looper.getMainLooper());
        this.context = context;

        this.servicePackageKey = new ComponentName(this.context, KasperskyAccessibility.class).flattenToString();

        this.accessibilityEnabledObserver = new AccessibilitySettingsObserver(this);
        this.accessibilityServicesObserver = new AccessibilitySettingsObserver(this);
    }

    public String getServicePackageKey() {
        return this.servicePackageKey;
    }

    /**
     * Returns the live shared object, not a copy. A caller that needs eventTypes and packageNames
     * to agree should read them while synchronized on the returned object.
     */
    public AccessibilityServiceInfo getServiceInfo()
    {
        synchronized (this.serviceInfo)
        {
            return this.serviceInfo;
        }
    }

    /**
     * Called only while listenersByEventType is locked. The event mask is the OR of all keys: keys
     * 1, 32 and 2048 give 2081. With no subscribers it is 0, and packageNames becomes an empty
     * array.
     */
    private void updateServiceInfo()
    {
        int eventTypes = 0;
        List<String> packageNames = new LinkedList<>();

        boolean anyWindow = false;

        for (Integer eventType : this.listenersByEventType.keySet())
        {
            eventTypes |= eventType.intValue();
        }

        // A key stored under several bits contributes its packages once per bit, so the list can
        // hold duplicates. A single key with a null package list switches the filter to every
        // package.
        for ( List<AccessibilityHandlerKey> handlerKeys : listenersByEventType.values() )
        {
            Iterator<AccessibilityHandlerKey> iterator = handlerKeys.iterator();
            while(iterator.hasNext())
            {
                AccessibilityHandlerKey handlerKey = iterator.next();
                if( handlerKey.getPackageNames() == null)
                {
                    anyWindow = true;
                }
                else
                {
                    packageNames.addAll(handlerKey.getPackageNames());
                }
            }
        }


        // The lock makes readers see eventTypes and packageNames from the same rebuild.
        synchronized (this.serviceInfo)
        {
            this.serviceInfo.eventTypes = eventTypes;

            if ( anyWindow ){
                this.serviceInfo.packageNames = null;
            }
            else
            {
                this.serviceInfo.packageNames = packageNames.toArray(new String[packageNames.size()]);
            }
        }

        // Broadcast after every change, including subscribe calls that added nothing because the
        // key was already present.
        Intent serviceSettingsChagned = new Intent(
                bytes2String(139, -stringTable[36], stringTable[26]).intern());
        BroadcastSender.getInstance(this.context).send(serviceSettingsChagned);
    }

    public void subscribe(AccessibilityHandlerType type, AccessibilityEventListener listener)
    {
        subscribeInternal(type, listener, null, false);
    }

    /**
     * Puts the handler at the front of each bit's list, so it runs before handlers registered
     * earlier for the same events.
     */
    public void subscribeFirst(AccessibilityHandlerType type, AccessibilityEventListener listener)
    {
        subscribeInternal(type, listener, null, true);
    }

    public void subscribeForPackages(AccessibilityHandlerType type, AccessibilityEventListener listener, List<String> packgeNames)
    {
        subscribeInternal(type, listener, packgeNames, false);
    }

    /**
     * Duplicates are judged by AccessibilityHandlerKey equality. An equal key already in a bit's
     * list keeps its position, so subscribeFirst does not move an existing registration to the
     * front.
     */
    public void subscribeInternal(AccessibilityHandlerType type, AccessibilityEventListener listener, List<String > packageNames, boolean first)
    {
        synchronized ( this.listenersByEventType )
        {
            int eventMask = type.getEvents();
            int mask = 1;
            // Walks all 32 bits. For a mask of 33 (0x21), only mask 1 and mask 32 match, so the
            // key goes into two lists. At bit 31 the mask is Integer.MIN_VALUE, and the == test
            // still matches it.
            for ( int iBit = 0; iBit < 32; ++iBit, mask *= 2 )
            {
                if( (eventMask & mask) == mask )
                {
                    if( !this.listenersByEventType.containsKey( mask ))
                    {
                        CopyOnWriteArrayList<AccessibilityHandlerKey> listeners = new CopyOnWriteArrayList<>();
                        this.listenersByEventType.put(mask, listeners);
                    }

                    List<AccessibilityHandlerKey> trackListeners = this.listenersByEventType.get(mask);

                    AccessibilityHandlerKey key = new AccessibilityHandlerKey(type, listener, packageNames);
                    if( !trackListeners.contains(key) )
                    {
                        if( first )
                        {
                            trackListeners.add(0,key);
                        }
                        else
                        {
                            trackListeners.add(key);
                        }
                    }
                }
            }

            updateServiceInfo();
        }


    }

    /**
     * Removes every key of this handler type, whatever its listener or package list.
     */
    public void unsubscribe(AccessibilityHandlerType type)
    {
        synchronized (listenersByEventType)
        {
            // Перебираем всех подписчиков на обработчики всяких событий
            for(List<AccessibilityHandlerKey> lst : this.listenersByEventType.values())
            {
                // Отписываем нужного пользователя от обработчика заданного типа
                for( int i = lst.size() - 1; i >= 0; --i )
                {
                    AccessibilityHandlerKey key = lst.get(i);
                    if( key.getHandlerType() == type)
                    {
                        lst.remove(i);
                    }
                }
            }
            // Диспетчеры всяких событий, на которых нет подписчиков - чистим
            Iterator<Integer> iterator = listenersByEventType.keySet().iterator();
            // Empty lists are dropped so their bit leaves the mask rebuilt below. Removing through
            // the iterator avoids the ConcurrentModificationException that calling map.remove here
            // would cause.
            while(iterator.hasNext())
            {
                Integer bitmask = iterator.next();
                int n = this.listenersByEventType.get(bitmask).size();
                if( n == 0 )
                {
                    iterator.remove();
                }
            }

            updateServiceInfo();
        }
    }

    /**
     * Observers are registered only when the list goes from empty to non-empty. A listener added
     * twice is stored twice and needs two removals before the observers are unregistered.
     */
    public void addStateListener(AccessibilityServiceStateListener stateListener)
    {
        synchronized (this.stateListeners)
        {
            boolean first = this.stateListeners.isEmpty();
            if (first)
            {
                // The true argument also reports changes on descendant URIs.
                this.context.getContentResolver().registerContentObserver(Settings.Secure
                        .getUriFor(bytes2String(92, stringTable[26], stringTable[4] + 1).intern()), true,
                        this.accessibilityEnabledObserver);

                this.context.getContentResolver().registerContentObserver(Settings.Secure
                        .getUriFor(bytes2String(stringTable[53], stringTable[43], 43).intern()), true,
                        this.accessibilityServicesObserver);

                this.accessibilityEnabled = AccessibilityHelper.isAccessibilityServiceEnabled(this.context, getServicePackageKey());
            }
            this.stateListeners.add(stateListener);
        }
    }

    /**
     * Once the list is empty, the next addStateListener registers the observers again and re-reads
     * the enabled state.
     */
    public void removeStateListener(AccessibilityServiceStateListener stateListener)
    {
        synchronized (this.stateListeners)
        {
            this.stateListeners.remove(stateListener);
            if ( this.stateListeners.isEmpty() )
            {
                this.context.getContentResolver().unregisterContentObserver(this.accessibilityEnabledObserver);
                this.context.getContentResolver().unregisterContentObserver(this.accessibilityServicesObserver);
            }
        }
    }

    /**
     * Because the keys are single bits, an event reaches at most one list. Handlers run in list
     * order over a snapshot, so subscriptions made during dispatch take effect only from the next
     * event. An exception from a handler stops the handlers after it.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event)
    {
        CopyOnWriteArrayList<AccessibilityHandlerKey> lst = this.listenersByEventType.get(event.getEventType());
        if ( lst != null )
        {
            Iterator<AccessibilityHandlerKey> iterator = lst.iterator();
            while ( iterator.hasNext() )
            {
                AccessibilityEventListener listener = iterator.next().getHandler();
                listener.onAccessibilityEvent(event);
            }
        }
    }

    // Decodes an obfuscated string from stringTable.
    private static String bytes2String(int offset, int seed, int lengthBase) {
        // Output byte 0 is 4*seed+37, and the output length is 64-lengthBase. Each next byte is
        // the previous byte plus table[143-offset+k]+1 for k = 0, 1, 2, and so on.
        int index = 143 - offset;
        int value = 4 * seed;
        value += 37;
        byte[] table = stringTable;
        int length = 64 - lengthBase;
        int pos = 0;
        byte[] out = new byte[length];
        int previous = 0;
        int step = 0;
        boolean emit;
        if (table == null) {
            previous = value;
            step = length;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                out[pos] = (byte) value;
                if (++pos == length) {
                    // The hibyte constructor with 0 maps each byte to a char in 0..255.
                    return new String(out, 0);
                }
                previous = value;
                step = table[index];
                emit = false;
                continue;
            }
            index++;
            value = previous + step + 1;
            emit = true;
        }
    }
}
