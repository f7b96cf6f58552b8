package com.ti.ccstudio.debug.ui.targetStatus.statusBar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

/**
 * A field of the workbench window's status line. Subclasses fill fTopControl and show a status
 * and a tooltip in it.
 */
public abstract class CCSStatusBar extends WorkbenchWindowControlContribution
{
    /** The field's composite, which fill() populates */
    protected Composite fTopControl;

    @Override
    protected Control createControl(Composite parent)
    {
        fTopControl = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        fTopControl.setLayout(layout);
        fill();
        return fTopControl;
    }

    public Control getControl()
    {
        return fTopControl;
    }

    /**
     * Creates the field's contents in fTopControl.
     */
    protected abstract void fill();

    public abstract void setStatus(Object status);

    public abstract void setToolTipText(Object toolTip);

    /**
     * Shows the status and tooltip last set.
     */
    protected abstract void doUpdate();

    @Override
    public void update()
    {
        if (fTopControl != null && !fTopControl.isDisposed())
        {
            doUpdate();
        }
    }
}
