/*
 * Stand-in for the Cytoscape API (work module): one unit of work the host runs.
 */
package org.cytoscape.work;

public interface Task
{
  void run( TaskMonitor taskMonitor ) throws Exception;
}
