package com.ti.ccstudio.debug.ui.targetStatus;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * A status text with its tooltip, shown in a label; updateMessageLabel() shows what was set.
 */
public class TargetStatusContributionItem extends ContributionItem
{
    private final boolean border;
    private CLabel label;
    private String text = ""; //$NON-NLS-1$
    private String toolTipText;

    /**
     * @param id the item's id, after the prefix
     * @param border whether the label has a border
     * @param prefix the prefix of the item's id
     */
    public TargetStatusContributionItem(String id, boolean border, String prefix)
    {
        super(prefix + id);
        this.border = border;
    }

    @Override
    public void fill(Composite parent)
    {
        label = new CLabel(parent, border ? SWT.BORDER : SWT.NONE);
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, true);
        data.widthHint = 200;
        label.setLayoutData(data);
        updateMessageLabel();
    }

    public void addMouseHandler(MouseListener listener)
    {
        label.addMouseListener(listener);
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public void setToolTipText(String toolTipText)
    {
        this.toolTipText = toolTipText;
    }

    public void updateMessageLabel()
    {
        if (label != null && !label.isDisposed())
        {
            label.setText(text);
            label.setToolTipText(toolTipText);
            label.setVisible(isVisible());
        }
    }
}
