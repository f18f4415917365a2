package oracle.eclipse.tools.common.builder;

/**
 * The settings a builder reads before it builds.
 */
public interface IBuilderPrefs
{
  void load();

  boolean save();
}
