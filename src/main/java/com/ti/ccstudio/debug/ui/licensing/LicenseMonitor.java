package com.ti.ccstudio.debug.ui.licensing;

import com.ti.ccstudio.core.PathManager;
import com.ti.ccstudio.debug.licensing.ILicenseChangeListener;
import com.ti.ccstudio.debug.licensing.LicenseChangeEvent;
import com.ti.ccstudio.debug.licensing.LicenseManager;
import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;
import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;
import com.ti.ccstudio.debug.ui.targetStatus.statusBar.CCSStatusBar;
import com.ti.license.ILicenseAction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.progress.WorkbenchJob;

/**
 * This class represents a Heartbeat job which runs in the background and monitors the status of the
 * active license manager. It verifies valid license exists and then performs heart beat 
 * periodically.
 */
public class LicenseMonitor implements ILicenseChangeListener {

	
	/*
	 * Singleton Instance.
	 */
	public static final LicenseMonitor INSTANCE 	= new LicenseMonitor();

	/*
	 * Status field ID for adding & updating the status bar.
	 */
	public static final String STATUS_BAR_ID 		= "com.ti.ccstudio.debug.ui.licensing.status";
	
	HashMap<IWorkbenchWindow, CCSStatusBar> statusBars = new HashMap<IWorkbenchWindow, CCSStatusBar>();
    /**
	 * License heartbeat job
	 */
	
	private Job licenseJob;
	
	/**
	 * License Action Update
	 */
	private ILicenseAction licenseAction;
	
	/**
	 * Private Ctor because this is a singlton.
	 * Callers should use LicenseMonitor.INSTANCE to get self.
	 */
	private LicenseMonitor()
	{
		/* Empty */
	}
	
	private void initialize()
	{
		//
		// Job to hearbeat & update the license
		//		
		licenseJob = new Job("License Acquisition") {
			// Counts runs of this job: 0 is the first heartbeat, 1 is temp-file cleanup, and 2 or
			// more is a plain heartbeat. Only this job's run() changes it, so it never goes back
			// to 0.
			int phase = 0;
			
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				switch(phase) {
					case 0:
					{
						// first time, run the heartbeat quickly
						LicenseManager.INSTANCE.acquireLicense(null, monitor, licenseJob);
						phase++;
						// schedule to run again unless canceled
						if (monitor.isCanceled() == false) {
							// Only phase 0 reschedules itself, after 500 ms. After the cleanup
							// run, the job runs again only when something else schedules
							// licenseJob, such as updateStatus().
							this.schedule(500);
						}
						break;
					}
					case 1:
					{
						// allow turning off via property
						String disable = System.getProperty("ccs.disableCleanup");
						
						// clean up temporary files on Windows
						if (disable == null && Platform.OS_WIN32.equals(Platform.getOS())) {
							// user TEMP location
							String temp0 = System.getenv("TEMP");
							if (temp0 != null) {
								cleanupHeartbeatTempFiles(temp0);
							}
							// user TMP location
							String temp1 = System.getenv("TMP");
							// TMP often points at the same folder as TEMP. It is skipped in that
							// case so the folder is not scanned twice.
							if (temp1 != null && (temp0 == null || !temp1.equals(temp0))) {
								cleanupHeartbeatTempFiles(temp1);
							}
						}
						phase++;
						break;
					}
					default:
					{
						// now run heartbeat normal rate
						LicenseManager.INSTANCE.acquireLicense(null, monitor, licenseJob);
						break;
					}
				}
				
				return Status.OK_STATUS;
			}
		};
		licenseJob.setSystem(true);
		// The listener is registered before the first schedule, so the change event from the first
		// heartbeat reaches licenseChanged.
		LicenseManager.INSTANCE.addLicenseChangeListener(this);
		licenseJob.schedule();
		
		//
		// Setup Window & Perspective Listeners
		//
		IWorkbench wb = PlatformUI.getWorkbench();

		wb.addWorkbenchListener(new IWorkbenchListener() {

			@Override
			public boolean preShutdown(IWorkbench workbench, boolean forced) {
				return true;
			}

			@Override
			public void postShutdown(IWorkbench workbench) {
				LicenseMonitor.this.stop();				
			}
			
		});
		
		// Each new Workbench window gets a Perspective Listener
		wb.addWindowListener(new IWindowListener(){

			@Override
			public void windowActivated(IWorkbenchWindow window) {
			}

			@Override
			public void windowDeactivated(IWorkbenchWindow window) {
			}

			@Override
			public void windowClosed(IWorkbenchWindow window) {
			}

			@Override
			public void windowOpened(final IWorkbenchWindow window) {
				
				window.addPerspectiveListener(new IPerspectiveListener(){

					@Override
					public void perspectiveActivated(IWorkbenchPage page,
							IPerspectiveDescriptor perspective) {
						
					}
	
					@Override
					public void perspectiveChanged(IWorkbenchPage page,
							IPerspectiveDescriptor perspective, String changeId) {
						updateStatusLineMessage(window);
					}
				});
				updateStatusLineMessage(window);
			}
			
		});
		
	}
	
	
	/**
	 * This looks in the provided folder and looks for files that look like temporary 
	 * heartbeat DLLs and deleting all but the 5 most recent files. Those files will 
	 * have a name matching ext*.dll.
	 * 
	 * @param path where to look
	 */
	private static void cleanupHeartbeatTempFiles(String path) {
		// basic checks
		if (path == null) {
			return;
		}
		File temp = new File(path);
		if (temp.isDirectory() == false) {
			return;
		}
		
		// get all file names
		File[] elements = temp.listFiles();
		// listFiles returns null on an I/O error even when the path is a directory.
		if (elements == null) {
			return;
		}
		
		// build a list of only the files with the specific name from above
		ArrayList<File> relevants = new ArrayList<File>();
		for (File element : elements) {
			if (element.isFile()) {			
				// matches() tests the whole name, so a name must begin with "ext" and end with
				// "dll".
				if (element.getName().matches("ext.*.dll")) {
					relevants.add(element);
				}
			}
		}
		
		// sort oldest to newest on file modified date
		Collections.sort(relevants, new Comparator<File>(){
			@Override
			public int compare(File arg0, File arg1) {
				long t0 = arg0.lastModified();
				long t1 = arg1.lastModified();
				// The longs are compared directly instead of returning the cast difference, which
				// could overflow an int and reverse the order.
				if (t0 == t1) {
					return 0;
				}
				if (t0 < t1) {
					return -1;
				}
				else {
					return 1;
				}
			}
		});
		
		// delete all but the 5 most recent files
		for (int i = relevants.size()-5; i > 0; i--) {
			File entry = relevants.get(i-1);
			try {
				 // A failed delete returns false, which is ignored here. The catch only covers
				 // thrown exceptions such as SecurityException.
				 entry.delete();
			}
			catch (Exception exception) {
				// no need to do anything with error
			}
		}		
	}
	
	
	/**
	 * Update the status line message.  The message must not be
	 * null.
	 * 
	 * @param window - the window to update.
	 * 
	 */
	private synchronized void updateStatusLineMessage(IWorkbenchWindow window)
	{
		//
		// Nothing to update if we don't know about the license yet,
		// so just return.
		//
		if(licenseAction == null)
		{
			return;
		}

		// Synchronized so that this read of licenseAction pairs with the write in licenseChanged.
		// This method is called from both window listeners and UpdateWindowsJob.
		setStatusLineMessage(window, licenseAction);
	}
	
	/**
	 * Update the status line message.  The message must not be
	 * null.
	 * 
	 * @param window - the window to update.
	 * @param licenseAction - the license action to update
	 * 
	 */
    private void setStatusLineMessage(IWorkbenchWindow window, ILicenseAction licenseAction) {

        // Display info about the evaluation kit expiration with a dialog box if at most one day left.
        String statusMessage = licenseAction.getLicenseType();

        /*
         * If the license type is empty, fall back to the status message.
         */
        if (statusMessage.trim().isEmpty())
        {
            statusMessage = licenseAction.getStatusMessage();
        }
        
        
        
        // update the license status bar text
        CCSStatusBar licenseStatusBar = statusBars.get(window);
        if(licenseStatusBar != null)
        {
			licenseStatusBar.setStatus(statusMessage);
			if (statusMessage.contains("Evaluation"))
			{
				licenseStatusBar.setToolTipText(licenseAction.getDialogMessage());
			}
            else
            {
                // LicenseStatusBar shows an empty tooltip for a non-String value, so null clears
                // any earlier evaluation text.
                licenseStatusBar.setToolTipText(null);
            }
			
			licenseStatusBar.update();
        }
        
        if (statusMessage.contains("Evaluation"))
        {

            // Split the status message in a array
            String[] strArray = licenseAction.getStatusMessage().split(" ");

            // Variable decleration
            int days = 0;
            String nmbrOfDays = null;

            // Filter number of days from string
            for (int i = 0; i < strArray.length; i++) {
                // Takes the token before "Days". For example, "Evaluation expires in 3 Days"
                // yields "3".
                if (strArray[i].equalsIgnoreCase("Days")) {
                    if (i > 0) {
                        nmbrOfDays = strArray[i - 1];
                        break;
                    } else if (strArray[i].equalsIgnoreCase("Day")) {
                        nmbrOfDays = "0";
                        break;
                    }
                }
            }
            
            if (nmbrOfDays == null) return;

            try {
                // Type conversion from string to int
                days = Integer.decode(nmbrOfDays);
            }
            catch (NumberFormatException e)
            {
            	return;
            }
            finally {
                // Display MessageBox if equal or less than one day remaining
                if (days <= 1) {

                    // Display MessageBox
                    MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                              CCSDebugUIMessages.LicenseExpiryBox_title, licenseAction.getDialogMessage());
               }
            }
        }
    }   	
	
	
	/**
	 * Opens up the License Dialog.
	 * 
	 * @param shell - the current shell.
	 * @param licenseAction - the current license action.
	 * @param openDialog  - not used
	 */

	void  showLicenseDialog(Shell shell, ILicenseAction licenseAction, boolean openDialog)
	{
        IPath basePath = PathManager.INSTANCE.getSystemSetupUserDir();
        String absolutePath = basePath.toOSString() + "/DoNotShowLicenseDialog.txt";
        File file = new File(absolutePath);
		
		// Show the dialog unless the license state is -4.
        if (!(licenseAction.getState() == -4)) {
			// we can only have one dialog open.
			LicenseSetupWizard licenseSetupWizard = new LicenseSetupWizard(shell, licenseAction);
			IDialogSettings settings = WorkbenchPlugin.getDefault().getDialogSettings();
			// The same named section is reused on every opening, so the wizard's stored settings
			// persist across dialogs.
			IDialogSettings wizardSettings = settings.getSection("LicensetupDialog"); //$NON-NLS-1$
			if (wizardSettings == null) {
				wizardSettings = settings.addNewSection("LicensetupDialog"); //$NON-NLS-1$
			}
			licenseSetupWizard.setDialogSettings(wizardSettings);

			// Wizard dialog
			LicenseSetupWizardDialog dialog = new LicenseSetupWizardDialog(shell, licenseSetupWizard);
			dialog.setTitle(licenseSetupWizard.getWindowTitle());
			dialog.create();

			if (dialog.open() == IDialogConstants.OK_ID)
			{
                this.updateStatus();
			}
			try {
				// Written after the dialog closes, whatever the result. createNewFile returns
				// false if the file already exists.
				file.createNewFile();
			} catch (IOException e) {
				// we can do best effort here.
			}
        }
	}
	
	/**
	 * Generate a Free License for the user
	 * 
	 */
	private class GenerateFreeLicenseJob extends Job
	{
		public GenerateFreeLicenseJob() {
			super("Generate Free License");
			setSystem(true);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			if (!LicenseManager.INSTANCE.activateFreeLicense(monitor)) {
				// A failure comes out as an exception from run() rather than a returned error
				// status, and no heartbeat follows.
				throw new RuntimeException(CCSDebugUIMessages.LicenseDialog_activateFreeicense_err + "\n\n" +
							LicenseManager.INSTANCE.getLastError());		
			}
			// perform quick heartbeat first
			Job activateLicenseJob = new Job("Update license status")
			{
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					// This job is passed where the main heartbeat passes licenseJob.
					// licenseChanged skips a new free-license attempt when the event source is a
					// GenerateFreeLicenseJob.
					LicenseManager.INSTANCE.acquireLicense(null, monitor, GenerateFreeLicenseJob.this);
					return Status.OK_STATUS;
				}
			};
			activateLicenseJob.setSystem(true);
			activateLicenseJob.schedule();
				
			return Status.OK_STATUS;
		}
	}
	
	/**
	 * A license monitor job that will update all the status lines 
	 * for all the windows in the workspace
	 * 
	 */
	private class UpdateWindowsJob extends WorkbenchJob
	{
		public UpdateWindowsJob() {
			super("Status Line Update");
			setSystem(true);
		}
		
		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) {
			
			// Update all windows status lines...
			
			IWorkbenchWindow windows[] = PlatformUI.getWorkbench().getWorkbenchWindows();
			monitor.beginTask("Updating status lines...",windows.length);
			try {
				for(IWorkbenchWindow window : windows)
				{
					updateStatusLineMessage(window);
					monitor.worked(1);
					if(monitor.isCanceled())
					{
						return Status.CANCEL_STATUS;
					}
				}
			}
			finally
			{
				monitor.done();
			}
			return Status.OK_STATUS;
		}
			
		/**
		 * Job family method
		 */
		public boolean belongsTo(Object family) {
			// Lets callers cancel or join status-line updates through the license manager's job
			// family.
			if (family == LicenseManager.INSTANCE.getJobFamily()) {
				return true;
			}
			else {
				return false;
			}
		}
	}

	/**
	 * Start the License Service.
	 * 
	 * This will register the workbench listeners and start the license job processing.
     *
	 */
	public void start()
	{
		// Must be called once. Each call adds more listeners and replaces licenseJob.
		initialize();	
	}

	/**
	 * This will shut down the License Service
	 */
	private void stop() 
	{
		// stop the license manager
		LicenseManager.INSTANCE.stop();
		
		// stop the heart beat job
		if (licenseJob != null) {
			licenseJob.cancel();
			
			// check to see that we are not running still
			if (licenseJob.getState() != Job.NONE) {
				try {
					Thread.sleep(2000); // wait for two seconds
				}
				catch (InterruptedException e) {
					// ignore, we'll just do another check
				}
			}
			// check to see that we have actually stopped
			if (licenseJob.getState() != Job.NONE) {
				// Runs from postShutdown, when the plugin may already be stopped.
				if (CCSDebugUIPlugin.getDefault() != null) { 				
					CCSDebugUIPlugin.log(CCSDebugUIPlugin.createStatus(
							IStatus.WARNING, 0, "The heartbeat job is still running.", null));
				}	
			}
		}
	}

	
	/**
	 * Called by the license action upon any changes to the license.
	 * 
	 * @param event - the incoming license change event
	 */
	@Override
	public void licenseChanged(LicenseChangeEvent event)
	{
		ILicenseAction licenseAction = event.getLicenseAction();
		
		synchronized(this)
		{
			// Paired with the synchronized updateStatusLineMessage so that readers see the newest
			// action.
			this.licenseAction = licenseAction;
		}
		
		Job job = new UpdateWindowsJob();
		job.schedule();
		
		// A negative state triggers one free-license attempt. Events from GenerateFreeLicenseJob
		// are excluded, so a failed activation cannot schedule another one forever.
		if (licenseAction.getState() < 0 && !(event.getSource() instanceof GenerateFreeLicenseJob)) {
			// if there is no license found, we will try to generate a free license.
			job = new GenerateFreeLicenseJob();
			job.schedule();
		}
		
		licenseAction.isLicensed();
	}
	

	/**
	 * Called to update the status
	 * 
	 * 
	 */
	public void updateStatus()
	{
        // If the job is running, cancel only requests a stop. In that case schedule queues one
        // more run after the current one ends.
        licenseJob.cancel();
        licenseJob.schedule();
	}
	
	/**
	 * @return the ILicenseAction that contains information about the
	 * currently active licensing status and type.
	 */
	ILicenseAction getLicenseAction()
	{
		return licenseAction;
	}

    /**
     * @param statusBar - The status to add.
     */
    public void addStatusBar(CCSStatusBar statusBar) {
    	IWorkbenchWindow window = statusBar.getWorkbenchWindow();
    	if(window == null)
    	{
    		// The active window may be null, and HashMap accepts null as a key.
    		window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    		statusBar.setWorkbenchWindow(window);
    	}
        statusBars.put(window, statusBar);
    }

    /**
     * @param statusBar - The status to remove.
     */
    public void removeStatusBar(CCSStatusBar statusBar) {
    	IWorkbenchWindow window = null;
    	
    	// The map is keyed by window, so removal needs a reverse lookup by value. Only the first
    	// matching window is removed.
    	if(statusBars.containsValue(statusBar))
    	{
    		Set<Map.Entry<IWorkbenchWindow, CCSStatusBar>>	entrySet = statusBars.entrySet();
    		
    		for(Map.Entry<IWorkbenchWindow, CCSStatusBar> entry : entrySet)
    		{
    			if(entry.getValue().equals(statusBar))
    			{
    				window = entry.getKey();
    				break;
    			}
    		}
    	}

    	if(window != null)
    	{
    		statusBars.remove(window);
    	}
    }

    /**
     * @param window - The workbench window to get the status bar from.
     */
    public CCSStatusBar getStatusBar(IWorkbenchWindow window) {
        return statusBars.get(window);
    }
    
    /**
     * connect a CCStudio session (core) to a CCStudio client (IDE/UI)
     * @param session - DSF/TCF debug session
     */
    public void connectToSession(final DsfSession session)
    {
    	if(session != null && session.isActive())
        {
			try {
				// DSF service listeners are added on the session's executor thread. isActive is
				// checked again inside because the session may end before the runnable runs.
				session.getExecutor().execute(
					new Runnable()
					{
						public void run() {
							if (session.isActive())
							{
								session.addServiceEventListener(LicenseMonitor.this, null);
							}
						}
			        });
			}
			catch (RejectedExecutionException exception) {
				//TODO need to log this error condition?
			}
        }
    }
    
    
    /**
     * disconnect a CCStudio session to a CCSStudio client
     * @param session - DSF/TCF debug session
     */
    public void disconnectFromSession(final DsfSession session)
    {
    	if (session != null && session.isActive())
        {
			try {
				session.getExecutor().execute(
					new Runnable()
		            {
		                public void run() {
		                	if (session.isActive())
		                	{
		                		session.removeServiceEventListener(LicenseMonitor.this);
		                	}
		                }
		            });
			}
			catch (RejectedExecutionException exception) {
				//TODO need to log this error condition?
			}
        }
    }
}
