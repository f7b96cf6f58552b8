package com.ti.ccstudio.debug.licensing;

import com.ti.license.LicenseServer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Asks the licence server for the IDE's licence and tells the listeners its answer.
 */
public class LicenseManager
{
    public static final LicenseManager INSTANCE = new LicenseManager();

    private final ListenerList<ILicenseChangeListener> listeners = new ListenerList<ILicenseChangeListener>();

    private volatile String lastError;

    private LicenseManager()
    {
    }

    public void addLicenseChangeListener(ILicenseChangeListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Asks the licence server for a licence and tells every listener the answer.
     * @param feature the licensed feature, null for the IDE itself
     * @param monitor progress of the request
     * @param source who asks; it becomes the event's source
     */
    public void acquireLicense(String feature, IProgressMonitor monitor, Object source)
    {
        LicenseChangeEvent event = new LicenseChangeEvent(source, LicenseServer.checkout(feature));

        for (ILicenseChangeListener listener : listeners)
        {
            listener.licenseChanged(event);
        }
    }

    /**
     * Asks the licence server to activate a free licence.
     * @return whether it was activated; if not, getLastError() tells why
     */
    public boolean activateFreeLicense(IProgressMonitor monitor)
    {
        lastError = LicenseServer.activateFreeLicense();
        return lastError == null;
    }

    public String getLastError()
    {
        return lastError;
    }

    /**
     * @return the family of the jobs that work for the licence manager
     */
    public Object getJobFamily()
    {
        return this;
    }

    /**
     * Cancels the jobs of the licence manager's family.
     */
    public void stop()
    {
        Job.getJobManager().cancel(getJobFamily());
    }
}
