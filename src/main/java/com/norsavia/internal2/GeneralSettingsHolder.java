package com.norsavia.internal2;

import android.content.Context;

import com.norsavia.shared.GeneralSettingsStorage;
import com.norsavia.shared.iface.ServiceState;
import com.norsavia.shared.iface.ServiceStateStorage;

import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;

/**
 * Keeps a settings storage object and persists it through a {@link ServiceStateStorage}.
 */
public final class GeneralSettingsHolder<T extends GeneralSettingsStorage> implements ServiceState {
	
	private final ServiceStateStorage serviceStateStorage;
	private T generalSettingsStorage;
	private Context context;
	
	public GeneralSettingsHolder(ServiceStateStorage serviceStateStorage) {
		this.serviceStateStorage = serviceStateStorage;
	}
	
	/**
	 * Returns the stored settings if there are any, otherwise a new instance. Returns null if
	 * construction also fails.
	 */
	public T loadOrCreate(Context ctx, Class<T> cl) {
		context = ctx;
		try {
			// An empty stored state ends in EOFException and counts as no settings. Other read
			// errors are only logged.
			serviceStateStorage.read(this);
		} catch (EOFException ignored) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (generalSettingsStorage == null) {
			try {
				// T needs a (Context, ServiceStateStorage) constructor, which may be non-public.
				Constructor<T> constructor = cl.getDeclaredConstructor(Context.class, ServiceStateStorage.class);
				constructor.setAccessible(true);
				generalSettingsStorage = constructor.newInstance(context, serviceStateStorage);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// A deserialized instance was not given the context and storage, so init supplies
			// them.
			generalSettingsStorage.init(context, serviceStateStorage);
		}
		return generalSettingsStorage;
	}
	
	public void updateSettings(T lastSettings) throws IOException {
		// The in-memory value is replaced even if the write throws.
		generalSettingsStorage = lastSettings;
		serviceStateStorage.write(this);
	}
	
	@Override
	public void load(InputStream dataInputStream) throws IOException {
		// Resetting first means a null stream or an unknown class leaves nothing stale, and
		// loadOrCreate builds a new instance.
		generalSettingsStorage = null;
		if (dataInputStream == null) {
			return;
		}
		ObjectInputStream ois = new ObjectInputStream(dataInputStream);
		try {
			Object object = ois.readObject();
			generalSettingsStorage = (T) object;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		ois.close();
	}
	
	@Override
	public void save(OutputStream dataOutputStream) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(dataOutputStream);
		oos.writeObject(generalSettingsStorage);
		oos.flush();
		// Only a file stream has a descriptor to sync. Other streams are just closed.
		if (dataOutputStream instanceof FileOutputStream) {
			FileOutputStream fileOutputStream = (FileOutputStream) dataOutputStream;
			fileOutputStream.getFD().sync();
		}
		oos.close();
	}
}
