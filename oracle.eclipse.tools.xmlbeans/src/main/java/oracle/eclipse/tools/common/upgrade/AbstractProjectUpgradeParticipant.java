/*
 * getActions makes a fresh LinkedHashSet on each call, so actions keep the order prepare adds them
 * and nothing carries over between projects.
 */
package oracle.eclipse.tools.common.upgrade;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;

/**
 * Gathers a participant's actions through prepare.
 */
public abstract class AbstractProjectUpgradeParticipant implements IProjectUpgradeParticipant
{
  public Set<Action> getActions(IProject project)
  {
    Set<Action> actions = new LinkedHashSet<Action>();
    prepare(project, actions);
    return actions;
  }

  protected abstract void prepare(IProject project, Set<Action> actions);
}
