package org.eclipse.cdt.dsf.service;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;

import org.osgi.framework.Filter;

/**
 * Stand-in for CDT's DSF session (CDT is not served by any registry): a debug session with its
 * executor and its service event listeners.
 */
public class DsfSession
{
    private final ExecutorService executor;
    private final Set<Object> listeners = new CopyOnWriteArraySet<Object>();
    private volatile boolean active = true;

    private DsfSession(ExecutorService executor)
    {
        this.executor = executor;
    }

    /**
     * @param executor the thread that the session's services and listeners run on
     * @return a new active session
     */
    public static DsfSession startSession(ExecutorService executor)
    {
        return new DsfSession(executor);
    }

    /**
     * Ends the session and shuts its executor down.
     */
    public static void endSession(DsfSession session)
    {
        session.active = false;
        session.executor.shutdown();
    }

    public boolean isActive()
    {
        return active;
    }

    public ExecutorService getExecutor()
    {
        return executor;
    }

    public void addServiceEventListener(Object listener, Filter filter)
    {
        listeners.add(listener);
    }

    public void removeServiceEventListener(Object listener)
    {
        listeners.remove(listener);
    }

    public boolean isServiceEventListener(Object listener)
    {
        return listeners.contains(listener);
    }
}
