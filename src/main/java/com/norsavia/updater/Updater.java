package com.norsavia.updater;

import android.content.Context;

import com.dorrarex.components.utils.annotations.PublicAPI;
import com.norsavia.license.SdkLicenseViolationException;
import com.norsavia.internal2.ResolvingUpdateTransport;
import com.norsavia.internal2.SdkCore;

import java.net.URL;

/**
 * The class provides communication with module management and updating anti-virus bases.
 * The object of this class can be obtained through <code>getInstance</code> methods.
 * <p/>
 * <p/>SDKs client can apply updates by calling <code>updateAntivirusBases</code>
 * at the appropriate time.
 */
@PublicAPI
public final class Updater {

	private final UpdaterImpl impl;

	/**
	 * Each Updater owns its own impl, and getInstance makes a new Updater on every call. The
	 * synchronized methods therefore only serialize calls made on the same object.
	 */
	private Updater(UpdateTransport transport) {
		this.impl = new UpdaterImpl(transport);
	}

	/**
	 * Gets <code>Updater</code> with default transport resolving settings.
	 *
	 * @return <code>Updater</code> instance
	 */
	public static Updater getInstance() {
		Context ctx = SdkCore.getInstance().getContext();
		// Builds a new transport from the SDK context on every call; nothing is cached.
		return getInstance(new ResolvingUpdateTransport(ctx));
	}

	/**
	 * Gets <code>Updater</code> with specified <code>UpdateTransport</code>.
	 *
	 * @param transport Transport to be used.
	 * @return <code>Updater</code> instance
	 */
	public static Updater getInstance(UpdateTransport transport) {
		return new Updater(transport);
	}

	/**
	 * Gets update state.
	 * <p/>
	 *
	 * @return <code>true</code> if any of the updaters is active <code>false</code> otherwise
	 */
	public boolean isUpdateInProgress() {
		// Reports the impl's state only. Since each Updater has its own impl, a second instance
		// may not reflect another instance's running update.
		return impl.isUpdating();
	}

	/**
	 * @return URL of the current update server
	 */
	public URL getUpdateServer() {
		return impl.getUpdateUrl();
	}

	/**
	 * Executes updates of all available bases of the SDK.
	 * <p/>
	 *
	 * @param listener Callback during update.
	 */
	public synchronized void updateAllBases(UpdateEventListener listener) throws SdkLicenseViolationException {
		// A null report URL is what the one-argument overloads pass for "no report URL".
		impl.updateAll(null, listener);
	}

	/**
	 * Executes updates of all available bases of the SDK.
	 * <p/>
	 *
	 * @param listener  Callback during update.
	 */
	public synchronized void updateAllBases(String reportUrl, UpdateEventListener listener)
			throws SdkLicenseViolationException {
		impl.updateAll(reportUrl, listener);
	}

	/**
	 * Executes updates of all the bases needed for Anti-Virus component.
	 */
	public synchronized void updateAntivirusBases(UpdateEventListener listener) throws SdkLicenseViolationException {
		impl.updateAntivirus(null, listener);
	}

	/**
	 * Executes updates of all the bases needed for Anti-Virus component.
	 */
	public synchronized void updateAntivirusBases(String reportUrl, UpdateEventListener listener)
			throws SdkLicenseViolationException {
		impl.updateAntivirus(reportUrl, listener);
	}

	/**
	 * Executes updates of all the bases needed for FinancialCategorizer component.
	 */
	public synchronized void updateFinancialBases(UpdateEventListener listener) throws SdkLicenseViolationException {
		impl.updateFinancialCategorizer(null, listener);
	}

	/**
	 * Executes updates of all the bases needed for FinancialCategorizer component.
	 */
	public synchronized void updateFinancialBases(String reportUrl, UpdateEventListener listener)
			throws SdkLicenseViolationException {
		impl.updateFinancialCategorizer(reportUrl, listener);
	}

	/**
	 * Executes updates of all the bases needed for RootDetector component.
	 */
	@Deprecated
	public synchronized void updateRootDetector(UpdateEventListener listener) throws SdkLicenseViolationException {
		impl.updateRootDetector(null, listener);
	}

	/**
	 * Executes updates of all the bases needed for RootDetector component.
	 */
	@Deprecated
	public synchronized void updateRootDetector(String reportUrl, UpdateEventListener listener)
			throws SdkLicenseViolationException {
		impl.updateRootDetector(reportUrl, listener);
	}
}
