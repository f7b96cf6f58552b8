/*
 * Reads a launch configuration's CPU map once at construction, keyed by CPU or group path with the
 * ISA as value, and answers emptiness, the keys, and the ISA for a key.
 */
package com.ti.ccstudio.debug.ui.launch;

import com.ti.ccstudio.debug.launch.CCSLaunchConfig;

import java.util.Map;

import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * The CPUs of a launch configuration, by full path, with their ISAs.
 */
public class CPUSelectionHelper
{
    private final Map<String, String> cpus;

    public CPUSelectionHelper(ILaunchConfiguration config)
    {
        cpus = new CCSLaunchConfig(config).getCPUs();
    }

    public boolean hasCPUsorGroups()
    {
        return !cpus.isEmpty();
    }

    public String[] getCPUsorGroups()
    {
        return cpus.keySet().toArray(new String[0]);
    }

    public String getISAFor(String cpu)
    {
        // Returns null for a key that is not in the map.
        return cpus.get(cpu);
    }
}
