package com.ti.ccstudio.debug.ui.licensing;

import com.ti.ccstudio.debug.ui.targetStatus.TargetStatusContributionItem;
import com.ti.ccstudio.debug.ui.targetStatus.statusBar.CCSStatusBar;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;

/**
 * This class is responsible for implementing the license status contribution
 * to the status bar.
 * 
 */
public class LicenseStatusBar extends CCSStatusBar 
{
   	/** Status indicator ID */
    public static final String STATUS_INDICATOR_ID = "licenseStatus"; //$NON-NLS-1$
    /**
     * The result is "com.ti.ccstudio.debug.ui.licensing:".
     */
    public static final String STATUS_INDICATOR_ID_PREFIX = "com.ti.ccstudio.debug.ui.licensing" + ":"; //$NON-NLS-1$

    private TargetStatusContributionItem statusCI;

	/**
     * This method will fill the top of the status bar with the license status information
     */
	@Override
	protected void fill()
	{
		// initialize the TargetStatus widget.
		statusCI = new TargetStatusContributionItem(STATUS_INDICATOR_ID, false, STATUS_INDICATOR_ID_PREFIX);
		// Hidden until setStatus receives a String.
		statusCI.setVisible(false);
		statusCI.fill(fTopControl);	
		statusCI.addMouseHandler(new MouseListener(){
			public void mouseUp(MouseEvent arg0) {
				// do nothing
			}
			public void mouseDown(MouseEvent arg0) {
				// do nothing
			}
			public void mouseDoubleClick(MouseEvent arg0) {
				// open license information dialog
				LicenseInfoDialog dialog = new LicenseInfoDialog(getControl().getShell());
				dialog.open();
			}
		});
		// Registered only after statusCI exists, because the monitor may call setStatus at once.
		LicenseMonitor.INSTANCE.addStatusBar(this);
	}

	/**
	 * remove the status bar.
	 */
	@Override
	public void dispose()
	{
		// Unregistered before the widgets are disposed, so the monitor stops updating this bar
		// first.
		LicenseMonitor.INSTANCE.removeStatusBar(this);
		super.dispose();	
	}
	
	/**
	 * This will update the status field.
	 * @param status string to display in the status line
	 */
	@Override
	public void setStatus(Object status)
	{
		if (status instanceof String)
		{
			// show the message
			statusCI.setText((String)status);
			statusCI.setVisible(true);
		}
		else
		{
			// Any non-String value, including null, clears and hides the field.
			statusCI.setText("");
			statusCI.setVisible(false);
		}
	}
	
	@Override
	public void setToolTipText(Object toolTip)
	{
		if (toolTip instanceof String)
		{
			statusCI.setToolTipText((String)toolTip);
		}
		else
		{
			// LicenseMonitor passes null for non-evaluation licenses, which gives an empty tooltip
			// here.
			statusCI.setToolTipText("");
		}
	}

	/**
	 * This method is used to refresh the data in the status bar 
	 * contribution.
	 */
	@Override
	protected void doUpdate()
	{
		statusCI.updateMessageLabel();
	}	
}
