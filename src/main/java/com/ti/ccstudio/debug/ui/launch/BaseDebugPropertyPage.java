/*
 * Builds a property page that lists, for each CPU or group of a launch configuration, its debugger
 * properties as key labels with editable text fields, and writes each edit into a working copy of
 * that configuration. createContents asks the subclass for the configuration and takes a working
 * copy. If there is no copy, it shows an error label. Otherwise it hands the copy to a
 * CPUSelectionHelper and builds the controls. Every field's modify listener writes into that
 * shared working copy, so performOk only has to save it when it is dirty. performDefaults lets the
 * subclass reset the copy and then rebuilds the fields from it.
 */
package com.ti.ccstudio.debug.ui.launch;

import com.ti.ccstudio.debug.launch.CCSLaunchConfigWorkingCopy;
import com.ti.ccstudio.debug.launch.LaunchValidationException;
import com.ti.ccstudio.debug.ui.CCSDebugUIMessages;
import com.ti.ccstudio.debug.ui.CCSDebugUIPlugin;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Property page that shows, per CPU of a launch configuration, the CPU's debugger properties,
 * editable, and saves them into the configuration on OK.
 */
public abstract class BaseDebugPropertyPage extends PropertyPage
{
    /**
     * Created only once a working copy exists, so it stays null on the error path.
     */
    protected CPUSelectionHelper cpuSelectionHelper;
    /**
     * Null when the subclass gave no configuration or getWorkingCopy threw; performOk and
     * performDefaults check for null before using it.
     */
    protected ILaunchConfigurationWorkingCopy launchConfigWorkingCopy;
    protected Composite clientArea;

    /**
     * @param cause receives why there is no configuration
     * @return the configuration to show, or null
     */
    protected abstract ILaunchConfiguration getLaunchConfig(LaunchValidationException[] cause);

    /**
     * Sets the working copy's properties to their defaults.
     */
    protected abstract void setDefaultProperties();

    /**
     * @return the text shown instead of the properties when there is no configuration
     */
    protected String getErrorString(LaunchValidationException cause)
    {
        // A null cause falls back to the generic no-configuration message; otherwise the
        // exception's own message is shown.
        return cause == null ? CCSDebugUIMessages.Debug_Properties_Error_NO_CONFIGURATION : cause.getMessage();
    }

    /**
     * The CPU heading spans all columns and each value field spans all but one, so with the
     * default of 2 a row is one key label plus one field.
     */
    protected int getNumColumns()
    {
        return 2;
    }

    @Override
    protected Control createContents(Composite parent)
    {
        clientArea = new Composite(parent, SWT.NONE);
        clientArea.setLayout(new GridLayout(getNumColumns(), false));
        clientArea.setLayoutData(new GridData(GridData.FILL_BOTH));

        // A one-element array serves as an out parameter so getLaunchConfig can report why it
        // returned null.
        LaunchValidationException[] cause = new LaunchValidationException[1];
        ILaunchConfiguration config = getLaunchConfig(cause);
        try
        {
            // A CoreException here is only logged and leaves the field null, which the check below
            // turns into the error label.
            launchConfigWorkingCopy = config == null ? null : config.getWorkingCopy();
        }
        catch (CoreException e)
        {
            CCSDebugUIPlugin.log(e);
        }

        if (launchConfigWorkingCopy == null)
        {
            Label error = new Label(clientArea, SWT.WRAP);
            // cause[0] may still be null, for example when getWorkingCopy failed, and
            // getErrorString then shows the generic message.
            error.setText(getErrorString(cause[0]));
            return clientArea;
        }
        cpuSelectionHelper = new CPUSelectionHelper(launchConfigWorkingCopy);
        createPropertyControls();
        return clientArea;
    }

    private void createPropertyControls()
    {
        // Disposing the old children lets performDefaults call this again without duplicating
        // rows; on the first call the area is still empty.
        for (Control control : clientArea.getChildren())
        {
            control.dispose();
        }

        // All listeners below share this one wrapper around the page's working copy, so nothing
        // reaches the stored configuration until performOk saves.
        final CCSLaunchConfigWorkingCopy wc = new CCSLaunchConfigWorkingCopy(launchConfigWorkingCopy);
        for (final String cpu : cpuSelectionHelper.getCPUsorGroups())
        {
            Label cpuLabel = new Label(clientArea, SWT.NONE);
            cpuLabel.setText(cpu);
            cpuLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, getNumColumns(), 1));

            for (final Map.Entry<String, String> property : wc.getDebuggerProperties(cpu).entrySet())
            {
                new Label(clientArea, SWT.NONE).setText(property.getKey());
                final Text value = new Text(clientArea, SWT.BORDER);
                value.setText(property.getValue());
                value.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, getNumColumns() - 1, 1));
                // Each modification writes only this key for this CPU, with the CPU's ISA from the
                // helper, and the field's current text as the value.
                value.addModifyListener(e -> wc.setDebuggerProperty(cpu, cpuSelectionHelper.getISAFor(cpu),
                                new String[] { property.getKey() }, new Object[] { value.getText() }));
            }
        }
        // Re-layout is needed because the controls may be added after the area was first laid out,
        // as after performDefaults.
        clientArea.layout(true, true);
    }

    @Override
    public boolean performOk()
    {
        // With no working copy or no unsaved change, OK succeeds without saving anything.
        if (launchConfigWorkingCopy != null && launchConfigWorkingCopy.isDirty())
        {
            try
            {
                launchConfigWorkingCopy.doSave();
            }
            catch (CoreException e)
            {
                CCSDebugUIPlugin.log(e);
                // Returning false keeps the page open when the save fails.
                return false;
            }
        }
        return true;
    }

    @Override
    protected void performDefaults()
    {
        if (launchConfigWorkingCopy != null)
        {
            // The subclass resets the copy first so that the rebuilt fields read the default
            // values.
            setDefaultProperties();
            createPropertyControls();
        }
        super.performDefaults();
    }
}
