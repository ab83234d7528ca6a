/*
 * Stand-in for the Cytoscape API (work module): the tasks of one job, handed out in order.
 */
package org.cytoscape.work;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

public final class TaskIterator
{
  private final Deque<Task> tasks;

  public TaskIterator( Task... tasks )
  {
    this.tasks = new ArrayDeque<>( Arrays.asList( tasks ) );
  }

  public boolean hasNext()
  {
    return !tasks.isEmpty();
  }

  public Task next()
  {
    return tasks.removeFirst();
  }
}
