package oracle.eclipse.tools.common.util.sun;

import java.io.File;

import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.environments.IExecutionEnvironment;

/**
 * Finds the JDK tools: lib/tools.jar of a JDK 8 or older; a JDK 9 or later keeps its tools in its
 * run-time image, opened by lib/jrt-fs.jar, which is returned for it.
 */
public final class ToolsJARLocator
{
  /**
   * Looks through the VM installs compatible with the execution environment.
   */
  public static File findToolsJAR(String executionEnvironmentId)
  {
    IExecutionEnvironment environment =
      JavaRuntime.getExecutionEnvironmentsManager().getEnvironment(executionEnvironmentId);
    if (environment == null)
      return null;
    for (IVMInstall vm : environment.getCompatibleVMs())
    {
      File tools = findToolsJAR(vm.getInstallLocation());
      if (tools != null)
        return tools;
    }
    return null;
  }

  /**
   * Looks in the running JDK.
   */
  public static File findToolsJAR()
  {
    return findToolsJAR(new File(System.getProperty("java.home")));
  }

  private static File findToolsJAR(File javaHome)
  {
    if (javaHome == null)
      return null;
    File[] candidates = {
      new File(javaHome, "lib/tools.jar"),
      new File(javaHome.getParentFile(), "lib/tools.jar"),
      new File(javaHome, "lib/jrt-fs.jar") };
    for (File candidate : candidates)
      if (candidate.isFile())
        return candidate;
    return null;
  }
}
