/*
 * Asks the native layer to query every asset while this task sits in the registry. The task itself
 * posts EndOfList only when the call returns a non-OK status.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

public final class QueryAllTask
  extends BaseSession
{
  public QueryAllTask(DrmContext context)
  {
    super(context);
  }
  
  @Override
  protected final WVEvent mapEvent(Command command, WVStatus status)
  {
    // QueryAllEndOfList maps to EndOfList, and every other command maps to QueryStatus.
    return command == Command.QueryAllEndOfList ? WVEvent.EndOfList : WVEvent.QueryStatus;
  }
  
  @Override
  public final void run()
  {
    TaskRegistry.getInstance().addTask(this);
    
    int result = JNI.getInstance().queryAll(getHandle(), hashCode());
    
    WVStatus status = WVStatus.fromCode(result);
    if (status != WVStatus.OK)
    {
      postEvent(WVEvent.EndOfList, status, null, null);
      
      TaskRegistry.getInstance().removeTask(this);
    }
    else
    {
      TaskRegistry.getInstance().removeTask(this);
    }
  }
}
