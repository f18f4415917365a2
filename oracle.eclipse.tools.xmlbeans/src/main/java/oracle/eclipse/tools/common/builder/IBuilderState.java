package oracle.eclipse.tools.common.builder;

/**
 * The state a builder keeps between builds.
 */
public interface IBuilderState
{
}
