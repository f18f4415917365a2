package oracle.eclipse.tools.common.upgrade;

import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * One step of a project upgrade. The upgrade tool asks check, shows the actions, then calls execute.
 */
public interface IProjectUpgradeParticipant
{
  boolean check(IProject project) throws CoreException;

  /** The files the upgrade of this project will touch. */
  Set<Action> getActions(IProject project);

  void execute(IProject project, IProgressMonitor monitor) throws CoreException;

  public static final class Action
  {
    public enum Type { EDIT }

    private final Type fType;
    private final IFile fFile;

    public Action(Type type, IFile file)
    {
      fType = type;
      fFile = file;
    }

    public Type getType()
    {
      return fType;
    }

    public IFile getFile()
    {
      return fFile;
    }
  }
}
