package com.ti.ccstudio.debug.launch;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A CPU of a target configuration file: each "cpu" element (attributes "id" and "isa") of the
 * file, under the "connection" element that holds it.
 */
public class CPUWrapper
{
    private final String fullPath;
    private final String isa;

    private CPUWrapper(String fullPath, String isa)
    {
        this.fullPath = fullPath;
        this.isa = isa;
    }

    /**
     * Reads the CPUs of a target configuration file.
     * @param ccxml path of the target configuration file
     * @param validate whether a file that does not parse, or has no CPU, throws rather than
     *            giving the CPUs found
     * @return the file's CPUs, in document order
     * @throws LaunchValidationException TARGET_CONFIG_FILE_INVALID with the parser's detail
     */
    public static CPUWrapper[] newCPUWrappers(String ccxml, boolean validate) throws LaunchValidationException
    {
        ArrayList<CPUWrapper> cpus = new ArrayList<CPUWrapper>();
        String error = null;

        try
        {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(ccxml))
                            .getElementsByTagName("cpu"); //$NON-NLS-1$
            for (int i = 0; i < nodes.getLength(); i++)
            {
                Element cpu = (Element) nodes.item(i);
                Node connection = cpu.getParentNode();
                while (connection instanceof Element && !"connection".equals(connection.getNodeName())) //$NON-NLS-1$
                {
                    connection = connection.getParentNode();
                }
                String connectionId = connection instanceof Element ? ((Element) connection).getAttribute("id") : ""; //$NON-NLS-1$ //$NON-NLS-2$
                cpus.add(new CPUWrapper(connectionId + "/" + cpu.getAttribute("id"), cpu.getAttribute("isa"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            if (cpus.isEmpty())
            {
                error = "no cpu element in " + ccxml; //$NON-NLS-1$
            }
        }
        catch (Exception e)
        {
            error = e.getMessage();
        }

        if (validate && error != null)
        {
            throw new LaunchValidationException(LaunchValidationException.AttributeError.TARGET_CONFIG_FILE_INVALID,
                            error);
        }
        return cpus.toArray(new CPUWrapper[0]);
    }

    /**
     * @param name a CPU's full path ("connection/cpu") or its id
     * @param cpus where to look
     * @return the first CPU of that name, or null
     */
    public static CPUWrapper find(String name, CPUWrapper[] cpus)
    {
        for (CPUWrapper cpu : cpus)
        {
            if (cpu.fullPath.equals(name) || cpu.fullPath.substring(cpu.fullPath.indexOf('/') + 1).equals(name))
            {
                return cpu;
            }
        }
        return null;
    }

    public String getFullPath()
    {
        return fullPath;
    }

    public String getISA()
    {
        return isa;
    }
}
