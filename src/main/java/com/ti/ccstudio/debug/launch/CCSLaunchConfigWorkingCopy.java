package com.ti.ccstudio.debug.launch;

import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Edits the per-CPU attributes of a CCS launch configuration's working copy.
 */
public class CCSLaunchConfigWorkingCopy extends CCSLaunchConfig
{
    /**
     * Qualifier of the project settings that keep the project's debug properties, one node per
     * ISA (.settings/com.ti.ccstudio.debug.prefs, e.g. "CORTEX_M4/AutoRun=false").
     */
    public static final String PROJECT_DEBUG_PROPERTIES_QUALIFIER = "com.ti.ccstudio.debug"; //$NON-NLS-1$

    private final ILaunchConfigurationWorkingCopy workingCopy;

    public CCSLaunchConfigWorkingCopy(ILaunchConfigurationWorkingCopy workingCopy)
    {
        super(workingCopy);
        this.workingCopy = workingCopy;
    }

    /**
     * Sets debugger properties of a CPU; values are kept as strings.
     * @param cpu the CPU's full path
     * @param isa the CPU's ISA
     * @param names the properties' names
     * @param values the values, index-aligned with names
     */
    public void setDebuggerProperty(String cpu, String isa, String[] names, Object[] values)
    {
        Map<String, String> properties = getDebuggerProperties(cpu);
        for (int i = 0; i < names.length; i++)
        {
            properties.put(names[i], String.valueOf(values[i]));
        }
        putEntry(ATTR_CPU_ISAS, cpu, isa);
        workingCopy.setAttribute(ATTR_DEBUGGER_PROPERTIES + cpu, properties);
    }

    /**
     * @param cpu the CPU's full path
     * @return the project the CPU debugs, or null
     */
    public IProject getProject(String cpu)
    {
        String name = getMap(ATTR_CPU_PROJECTS).get(cpu);

        return name == null ? null : ResourcesPlugin.getWorkspace().getRoot().getProject(name);
    }

    /**
     * Replaces the CPU's debugger properties with the project's debug properties for the ISA.
     * @param cpu the CPU's full path
     * @param isa the CPU's ISA
     * @param project the project whose settings hold the debug properties
     * @throws LaunchValidationException when the project's settings cannot be read
     */
    public void setProjectDebugProperties(String cpu, String isa, IProject project) throws LaunchValidationException
    {
        Map<String, String> properties = new TreeMap<String, String>();
        try
        {
            Preferences node = new ProjectScope(project).getNode(PROJECT_DEBUG_PROPERTIES_QUALIFIER).node(isa);
            for (String key : node.keys())
            {
                properties.put(key, node.get(key, "")); //$NON-NLS-1$
            }
        }
        catch (BackingStoreException e)
        {
            throw new LaunchValidationException(
                            LaunchValidationException.AttributeError.PROJECT_DEBUG_PROPERTIES_NOT_ACCESSIBLE,
                            project.getName());
        }
        putEntry(ATTR_CPU_ISAS, cpu, isa);
        putEntry(ATTR_CPU_PROJECTS, cpu, project.getName());
        workingCopy.setAttribute(ATTR_DEBUGGER_PROPERTIES + cpu, properties);
    }

    private void putEntry(String attribute, String key, String value)
    {
        Map<String, String> map = getMap(attribute);
        map.put(key, value);
        workingCopy.setAttribute(attribute, map);
    }
}
