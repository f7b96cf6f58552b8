package com.ti.ccstudio.core.target.config;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;

/**
 * A target configuration (.ccxml) file.
 */
public interface ITargetConfigurationFile extends IAdaptable
{
    /**
     * @return the file's location in the file system, or null when it has none
     */
    IPath getLocation();

    /**
     * @return the file's name
     */
    String getName();
}
