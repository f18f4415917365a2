package oracle.eclipse.tools.xmlbeans.tests;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.eclipse.tools.xmlbeans.IContentAdapter;
import oracle.eclipse.tools.xmlbeans.XMLBeansPrefs;

import org.eclipse.core.resources.IFile;

/**
 * A content adapter contributed by the test fragment: its files hold a schema as plain text.
 */
public class TextSchemaAdapter implements IContentAdapter
{
  static final List<String> calls = new ArrayList<String>();

  public Object createSchemaDocument(IFile schemaFile, Object options, XMLBeansPrefs prefs)
  {
    calls.add("create " + schemaFile.getName());
    try
    {
      // The XMLBeans classes of the project's version, reached through the options the builder hands in.
      Class<?> factory = options.getClass().getClassLoader()
          .loadClass("org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument$Factory");
      return factory.getMethod("parse", File.class, options.getClass())
          .invoke(null, schemaFile.getLocation().toFile(), options);
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  public void generateSource(IFile schemaFile, Object schemaDocument, Object typeSystem, XMLBeansPrefs prefs)
  {
    calls.add("generate " + schemaFile.getName());
  }
}
