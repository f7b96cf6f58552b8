package com.ti.ccstudio.debug.launch;

/**
 * What a script hands in to start a debug session.
 */
public class ScriptedLaunchInfo
{
    private final String targetConfigFile;

    /**
     * @param targetConfigFile path of the target configuration (.ccxml) file to debug
     */
    public ScriptedLaunchInfo(String targetConfigFile)
    {
        this.targetConfigFile = targetConfigFile;
    }

    public String getTargetConfigFile()
    {
        return targetConfigFile;
    }
}
