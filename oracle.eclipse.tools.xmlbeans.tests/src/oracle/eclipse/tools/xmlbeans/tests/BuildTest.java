package oracle.eclipse.tools.xmlbeans.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import oracle.eclipse.tools.xmlbeans.ITypeSystemChangeListener;
import oracle.eclipse.tools.xmlbeans.IXMLBeansDependencyFactory;
import oracle.eclipse.tools.xmlbeans.XMLBeansBuilderPlugin;
import oracle.eclipse.tools.xmlbeans.builder.XMLBeansBuilder;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.junit.After;
import org.junit.Test;

public class BuildTest
{
  static final String SCHEMA_A = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:a='http://example.org/a'\n"
      + "    targetNamespace='http://example.org/a' elementFormDefault='qualified'>\n"
      + "  <xs:complexType name='Person'><xs:sequence><xs:element name='name' type='xs:string'/></xs:sequence></xs:complexType>\n"
      + "  <xs:element name='person' type='a:Person'/>\n"
      + "</xs:schema>\n";
  static final String SCHEMA_B = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:a='http://example.org/a'\n"
      + "    xmlns:b='http://example.org/b' targetNamespace='http://example.org/b' elementFormDefault='qualified'>\n"
      + "  <xs:import namespace='http://example.org/a' schemaLocation='a.xsd'/>\n"
      + "  <xs:complexType name='Team'><xs:sequence><xs:element name='member' type='a:Person' maxOccurs='unbounded'/></xs:sequence></xs:complexType>\n"
      + "  <xs:element name='team' type='b:Team'/>\n"
      + "</xs:schema>\n";

  @After
  public void tearDown() throws Exception
  {
    Projects.deleteAll();
  }

  @Test
  public void fullBuildGeneratesTypesAndTellsListeners() throws Exception
  {
    IProject project = Projects.createXMLBeans("full");
    Projects.write(project, "schemas/a.xsd", SCHEMA_A);
    Projects.write(project, "schemas/b.xsd", SCHEMA_B);
    final List<IProject> told = new ArrayList<IProject>();
    ITypeSystemChangeListener listener = new ITypeSystemChangeListener()
    {
      public void typeSystemChanged(IProject changed)
      {
        told.add(changed);
      }
    };
    XMLBeansBuilderPlugin.getDefault().addTypeSystemChangeListener(listener);
    try
    {
      Projects.build(project, IncrementalProjectBuilder.FULL_BUILD);
    }
    finally
    {
      XMLBeansBuilderPlugin.getDefault().removeTypeSystemChangeListener(listener);
    }
    assertEquals(1, told.size());
    assertEquals(project, told.get(0));

    for (String type : new String[] { "a/Person", "a/PersonDocument", "a/impl/PersonImpl", "b/Team", "b/TeamDocument" })
      assertTrue(type, project.getFile(".xbean_src/org/example/" + type + ".java").exists());
    IFolder binaries = project.getFolder(".xbean_bin/schemaorg_apache_xmlbeans");
    assertTrue(binaries.getFile("system/fullTypeSystem/TypeSystemHolder.class").exists());
    assertTrue(binaries.getFile("type/http_3A_2F_2Fexample_2Eorg_2Fa/Person.xsb").exists());
    assertTrue(project.getFile("bin/org/example/b/impl/TeamImpl.class").exists());
    assertEquals("[]", Projects.errors(project).toString());

    Object sts = XMLBeansBuilderPlugin.getDefault().getSchemaTypeSystem(project);
    assertEquals("Person", typeNames(sts).get(0).split(" ")[0].replaceAll(".*[.]", ""));

    Projects.write(project, "schemas/a.xsd", SCHEMA_A.replace("Person'", "Person' mixed='true'"));
    Projects.build(project, IncrementalProjectBuilder.INCREMENTAL_BUILD);
    assertEquals(1, told.size());
  }

  @Test
  public void typeSystemFromDiskAndSourceNames() throws Exception
  {
    IProject project = Projects.createXMLBeans("disk");
    IFile schema = Projects.write(project, "schemas/a.xsd", SCHEMA_A);
    Projects.build(project, IncrementalProjectBuilder.FULL_BUILD);
    XMLBeansBuilder.removeBuilder(project);

    IXMLBeansDependencyFactory factory =
      (IXMLBeansDependencyFactory) project.getAdapter(IXMLBeansDependencyFactory.class);
    Object sts = factory.getXMLBeansUtil().getSchemaTypeSystemFromClassPath(project);
    assertNotNull(sts);
    assertTrue(typeNames(sts).toString(), typeNames(sts).get(0).startsWith("org.example.a.Person"));
    assertEquals(schema, XMLBeansBuilderPlugin.fileFromSourceName(XMLBeansBuilderPlugin.sourceNameFromFile(schema), project));
    assertEquals(schema, XMLBeansBuilderPlugin.fileFromSourceName("schemas/a.xsd", project));
    assertNull(XMLBeansBuilderPlugin.fileFromSourceName("http://example.org/a.xsd", project));
  }

  /** The Java names of the global types of a SchemaTypeSystem, read without linking to XMLBeans. */
  static List<String> typeNames(Object sts) throws Exception
  {
    List<String> names = new ArrayList<String>();
    for (Object type : (Object[]) sts.getClass().getMethod("globalTypes").invoke(sts))
      names.add(String.valueOf(type.getClass().getMethod("getFullJavaName").invoke(type)));
    return names;
  }
}
