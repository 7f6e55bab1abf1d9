/*
 * Registers an asset path with the native layer while this task sits in the registry. On a non-OK
 * status, it posts Registered with that status and the path.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;

public final class RegisterTask
  extends BaseSession
{
  private String assetPath;
  
  public RegisterTask(DrmContext context, String assetPath)
  {
    super(context);
    
    this.assetPath = assetPath;
  }
  
  @Override
  protected final WVEvent mapEvent(Command command, WVStatus status)
  {
    // Every event from this task is reported as Registered, whatever its status.
    return WVEvent.Registered;
  }
  
  @Override
  public final void run()
  {
    TaskRegistry.getInstance().addTask(this);
    
    int result = JNI.getInstance().registerAsset(getHandle(), hashCode(), this.assetPath);
    
    WVStatus status = WVStatus.fromCode(result);
    if (status != WVStatus.OK)
    {
      HashMap<String, Object> eventParams = new HashMap<String, Object>();
      eventParams.put("WVAssetPathKey", this.assetPath);
      
      postEvent(WVEvent.Registered, status, null, eventParams);
      
      TaskRegistry.getInstance().removeTask(this);
    }
    else
    {
      TaskRegistry.getInstance().removeTask(this);
    }
  }
}
