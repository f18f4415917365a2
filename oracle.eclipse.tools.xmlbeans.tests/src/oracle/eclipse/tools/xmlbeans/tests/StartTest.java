/*
 * Starts the plugin's bundle explicitly, then checks that its default instance is set, that both
 * XMLBeans project facets are defined, and that the builder is registered as an extension of the
 * resources builders point.
 */
package oracle.eclipse.tools.xmlbeans.tests;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import oracle.eclipse.tools.xmlbeans.XMLBeansBuilderPlugin;

import org.eclipse.core.runtime.Platform;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.junit.Test;

public class StartTest
{
  @Test
  public void pluginStartsWithFacetsAndBuilder() throws Exception
  {
    Platform.getBundle(XMLBeansBuilderPlugin.PLUGIN_ID).start();
    assertNotNull(XMLBeansBuilderPlugin.getDefault());
    assertTrue(ProjectFacetsManager.isProjectFacetDefined("workshop.xmlbeans"));
    assertTrue(ProjectFacetsManager.isProjectFacetDefined("workshop.xmlbeans.builder"));
    assertNotNull(Platform.getExtensionRegistry().getExtension("org.eclipse.core.resources.builders",
        "oracle.eclipse.tools.xmlbeans.XMLBeansBuilder"));
  }
}
