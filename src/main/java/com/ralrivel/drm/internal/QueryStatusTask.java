/*
 * Queries one asset, either by path or by the three ids, while this task sits in the registry. A
 * QueryStatus event carrying the path is posted here only on a non-OK status.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;

public final class QueryStatusTask
  extends BaseSession
{
  private String assetPath;
  private long systemId;
  private long assetId;
  private long keyId;
  
  public QueryStatusTask(DrmContext context, long systemId, long assetId, long keyId)
  {
    super(context);
    
    this.systemId = systemId;
    this.assetId = assetId;
    this.keyId = keyId;
    // The id constructor sets the path to empty, and the path constructor leaves all three ids at
    // 0. Either way, queryAsset receives a full set of arguments.
    this.assetPath = "";
  }
  
  public QueryStatusTask(DrmContext context, String assetPath)
  {
    super(context);
    
    this.assetPath = assetPath;
  }
  
  @Override
  protected final WVEvent mapEvent(Command command, WVStatus status)
  {
    // Every command from this task is reported as QueryStatus.
    return WVEvent.QueryStatus;
  }
  
  @Override
  public final void run()
  {
    TaskRegistry.getInstance().addTask(this);
    
    int result = JNI.getInstance().queryAsset(getHandle(), hashCode(), this.assetPath, this.systemId, this.assetId, this.keyId);
    
    WVStatus status = WVStatus.fromCode(result);
    if (status != WVStatus.OK)
    {
      HashMap<String, Object> eventParams = new HashMap<String, Object>();
      eventParams.put("WVAssetPathKey", this.assetPath);
      
      postEvent(WVEvent.QueryStatus, status, null, eventParams);
      
      TaskRegistry.getInstance().removeTask(this);
    }
    else
    {
      TaskRegistry.getInstance().removeTask(this);
    }
  }
}
