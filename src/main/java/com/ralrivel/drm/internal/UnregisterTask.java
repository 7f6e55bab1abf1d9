/*
 * Unregisters an asset path through the native layer while this task sits in the registry. On a
 * non-OK status, it posts Unregistered with that status and the path.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;

public final class UnregisterTask
  extends BaseSession
{
  private String assetPath;
  
  public UnregisterTask(DrmContext context, String assetPath)
  {
    super(context);
    
    this.assetPath = assetPath;
  }
  
  @Override
  protected final WVEvent mapEvent(Command command, WVStatus status)
  {
    // Every event from this task is reported as Unregistered, whatever its status.
    return WVEvent.Unregistered;
  }
  
  @Override
  public final void run()
  {
    TaskRegistry.getInstance().addTask(this);
    
    int result = JNI.getInstance().unregisterAsset(getHandle(), hashCode(), this.assetPath);
    
    WVStatus status = WVStatus.fromCode(result);
    if (status != WVStatus.OK)
    {
      HashMap<String, Object> eventParams = new HashMap<String, Object>();
      eventParams.put("WVAssetPathKey", this.assetPath);
      
      postEvent(WVEvent.Unregistered, status, null, eventParams);
      
      TaskRegistry.getInstance().removeTask(this);
    }
    else
    {
      TaskRegistry.getInstance().removeTask(this);
    }
  }
}
