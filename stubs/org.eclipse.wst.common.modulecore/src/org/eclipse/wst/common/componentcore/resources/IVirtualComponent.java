// Stand-in for WTP's component core (not served by any registry here): the members this plug-in calls.
package org.eclipse.wst.common.componentcore.resources;

public interface IVirtualComponent
{
  IVirtualFolder getRootFolder();
}
