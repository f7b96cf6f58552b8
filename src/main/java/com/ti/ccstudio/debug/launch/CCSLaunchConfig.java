package com.ti.ccstudio.debug.launch;

import com.ti.ccstudio.core.CCStudioPlugin;

import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Reads the attributes of a CCS launch configuration: its target configuration file and, per CPU
 * (full path "connection/cpu"), the CPU's ISA, project, program and debugger properties.
 */
public class CCSLaunchConfig
{
    private static final String PREFIX = "com.ti.ccstudio.debug.launch."; //$NON-NLS-1$

    /** Id of the launch configuration type of CCS debug sessions */
    public static final String LAUNCH_CONFIGURATION_TYPE_ID = PREFIX + "launchConfigurationType"; //$NON-NLS-1$

    /** Asks for the configuration whose CPUs' debug properties are shown and edited */
    public static final String ID_PROMPT_SELECT_CPUS_DEBUG_PROPERTIES = PREFIX + "promptSelectCPUsDebugProperties"; //$NON-NLS-1$

    /** Location of the target configuration file (String) */
    public static final String ATTR_TARGET_CONFIG_FILE = PREFIX + "targetConfigFile"; //$NON-NLS-1$
    /** Whether a script started the configuration (boolean) */
    public static final String ATTR_SCRIPT_BASED = PREFIX + "scriptBased"; //$NON-NLS-1$
    /** Name of the project the configuration was made for (String) */
    public static final String ATTR_PROJECT = PREFIX + "project"; //$NON-NLS-1$
    /** CPU full path to its ISA (Map) */
    public static final String ATTR_CPU_ISAS = PREFIX + "cpuISAs"; //$NON-NLS-1$
    /** CPU full path to its project's name (Map) */
    public static final String ATTR_CPU_PROJECTS = PREFIX + "cpuProjects"; //$NON-NLS-1$
    /** CPU full path to the program loaded on it (Map) */
    public static final String ATTR_CPU_PROGRAMS = PREFIX + "cpuPrograms"; //$NON-NLS-1$
    /** Followed by a CPU's full path: that CPU's debugger properties (Map) */
    public static final String ATTR_DEBUGGER_PROPERTIES = PREFIX + "debuggerProperties."; //$NON-NLS-1$

    private final ILaunchConfiguration config;

    public CCSLaunchConfig(ILaunchConfiguration config)
    {
        this.config = config;
    }

    public boolean isScriptBased()
    {
        try
        {
            return config.getAttribute(ATTR_SCRIPT_BASED, false);
        }
        catch (CoreException e)
        {
            CCStudioPlugin.log(e);
            return false;
        }
    }

    public String getTargetConfigFile()
    {
        return getString(ATTR_TARGET_CONFIG_FILE);
    }

    public String getProjectName()
    {
        return getString(ATTR_PROJECT);
    }

    /**
     * @return the CPUs' full paths, sorted, to their ISAs
     */
    public Map<String, String> getCPUs()
    {
        return getMap(ATTR_CPU_ISAS);
    }

    /**
     * @param cpu a CPU's full path
     * @return a copy of that CPU's debugger properties, sorted by name
     */
    public Map<String, String> getDebuggerProperties(String cpu)
    {
        return getMap(ATTR_DEBUGGER_PROPERTIES + cpu);
    }

    private String getString(String attribute)
    {
        try
        {
            return config.getAttribute(attribute, (String) null);
        }
        catch (CoreException e)
        {
            CCStudioPlugin.log(e);
            return null;
        }
    }

    protected Map<String, String> getMap(String attribute)
    {
        try
        {
            return new TreeMap<String, String>(config.getAttribute(attribute, Map.<String, String> of()));
        }
        catch (CoreException e)
        {
            CCStudioPlugin.log(e);
            return new TreeMap<String, String>();
        }
    }
}
