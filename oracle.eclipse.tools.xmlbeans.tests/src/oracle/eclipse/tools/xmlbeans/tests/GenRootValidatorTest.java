/*
 * Checks GenRootValidator's answers for a generated-source root and a binary root. The first
 * checks use the two-argument form, which sees only the two paths; later ones use the form that
 * also takes a Java project, a flag and a final null. Each rejection must have ERROR severity and
 * exactly the plugin's resource string for the expected key, while an acceptance is checked only
 * as OK severity.
 */
package oracle.eclipse.tools.xmlbeans.tests;

import static org.junit.Assert.assertEquals;

import oracle.eclipse.tools.xmlbeans.GenRootValidator;
import oracle.eclipse.tools.xmlbeans.XMLBeansBuilderPlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.junit.After;
import org.junit.Test;

public class GenRootValidatorTest
{
  @After
  public void tearDown() throws Exception
  {
    // Removes every project, so each test starts from an empty workspace.
    Projects.deleteAll();
  }

  @Test
  public void rejectsBadRoots() throws Exception
  {
    IJavaProject javaProject = Projects.createJava("validated");
    IClasspathEntry[] classpath = javaProject.getRawClasspath();
    // Keeps the src entry and the JRE container from createJava and appends a library entry for
    // lib/x.jar, so that lib can be checked as a path overlapping a Java class path entry.
    javaProject.setRawClasspath(new IClasspathEntry[] { classpath[0], classpath[1],
        JavaCore.newLibraryEntry(javaProject.getPath().append("lib/x.jar"), null, null) }, null);

    assertRejected("invalid-gen-root", GenRootValidator.validate(" ", ".xbean_bin"));
    // Overlap is rejected both ways: here the bin root lies inside the gen root, and on the next
    // line the gen root lies inside the bin root.
    assertRejected("gen-root-overlaps-with-bin-root", GenRootValidator.validate("gen", "gen/bin"));
    assertRejected("gen-root-overlaps-with-bin-root", GenRootValidator.validate("gen/src", "gen"));
    assertRejected("absolute-gen-root", GenRootValidator.validate("/gen", "bin2"));
    // Through the helper below the bin root is fixed to other-root, so only the first argument
    // decides these results: a root in another project, one under src, and the folder that holds
    // the library jar.
    assertRejected("path-not-in-project", validate("/other/gen", true, javaProject));
    assertRejected("path-overlaps-with-java-paths", validate("src/gen", true, javaProject));
    assertRejected("path-overlaps-with-java-paths", validate("lib", true, javaProject));
    // With the flag false, bin collides with the project's output folder and is rejected, while
    // the same root with the flag true is accepted in the last check.
    assertRejected("path-overlaps-with-output", validate("bin", false, javaProject));
    assertEquals(IStatus.OK, GenRootValidator.validate("gen", "gen-bin", true, javaProject, null).getSeverity());
    assertEquals(IStatus.OK, GenRootValidator.validate("bin", "gen", true, javaProject, null).getSeverity());
  }

  private static IStatus validate(String root, boolean src, IJavaProject javaProject)
  {
    return GenRootValidator.validate(root, "other-root", src, javaProject, null);
  }

  private static void assertRejected(String key, IStatus status)
  {
    org.junit.Assert.assertEquals(IStatus.ERROR, status.getSeverity());
    // The expected text is resolved from the key at run time, so the test follows any change to
    // the message text as long as the key stays the same.
    org.junit.Assert.assertEquals(XMLBeansBuilderPlugin.getResourceString(key), status.getMessage());
  }
}
