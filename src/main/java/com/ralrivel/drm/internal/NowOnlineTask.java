/*
 * Renews licenses for every asset record the native layer returns. The records come five fields at
 * a time. A record with ids calls refreshLicense, and one without calls fetchAndDecrypt. After
 * each call, run polls until markDone sets done or 120 seconds pass, then sends RequestLicense if
 * the asset is licensed. The per-record fields are shared with getEventParams, so events describe
 * the record in progress. EndOfList is posted once at the end.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;

public final class NowOnlineTask
  extends MediaLicenseRequest
{
  private String defaultPath = "";
  private boolean done = false;
  private String assetPath;
  private long systemId;
  private long assetId;
  private long keyId;
  
  public NowOnlineTask(DrmContext context)
  {
    super(context);
  }
  
  @Override
  protected final WVEvent mapEvent(Command command, WVStatus status)
  {
    return status == WVStatus.OK ? WVEvent.LicenseReceived : WVEvent.LicenseRequestFailed;
  }
  
  @Override
  protected final HashMap<String, Object> getEventParams()
  {
    HashMap<String, Object> eventParams = new HashMap<String, Object>();
    // An empty or null path returns null instead of a map. Paths starting with "http" get type 2,
    // and all others get type 1.
    if ((this.assetPath != null) && (this.assetPath.length() > 0))
    {
      eventParams.put("WVAssetPathKey", this.assetPath);
      if (this.assetPath.startsWith("http")) {
        eventParams.put("WVAssetTypeKey", Integer.valueOf(2));
      } else {
        eventParams.put("WVAssetTypeKey", Integer.valueOf(1));
      }
      // Ids are added only when at least one of them is nonzero.
      if ((this.systemId != 0L) || (this.assetId != 0L) || (this.keyId != 0L))
      {
        eventParams.put("WVSystemIDKey", Long.valueOf(this.systemId));
        eventParams.put("WVAssetIDKey", Long.valueOf(this.assetId));
        eventParams.put("WVKeyIDKey", Long.valueOf(this.keyId));
      }
    }
    else
    {
      eventParams = null;
    }
    return eventParams;
  }
  
  @Override
  protected final void markDone()
  {
    this.done = true;
  }
  
  @Override
  public final void run()
  {
    TaskRegistry.getInstance().addTask(this);
    
    String[] records = JNI.getInstance().queryAssetRecords(getHandle(), hashCode());
    // Fewer than two strings means the native call failed.
    if ((records == null) || (records.length < 2))
    {
      postEvent(WVEvent.EndOfList, WVStatus.OutOfMemoryError, "JNI call failed( rlt:r)", null);
      
      TaskRegistry.getInstance().removeTask(this);return;
    }
    Logger.warn("NowOnlineTask: results = " + records.length);
    // Two to four strings carry a status code in [0] and a message in [1].
    if (records.length < 5)
    {
      postEvent(WVEvent.EndOfList, WVStatus.fromCode(Integer.parseInt(records[0])), records[1], null);
      
      TaskRegistry.getInstance().removeTask(this);
    }
    else
    {
      // Each record has five fields: path, id flag, system id, asset id, key id
      int i = 0;
      while (i < records.length)
      {
        // A trailing group of fewer than five fields is skipped.
        if (records.length - i >= 5)
        {
          // done is cleared so that the previous record's markDone does not end this record's
          // wait.
          this.done = false;
          
          this.assetPath = records[(i + 0)];
          
          int hasIds = Integer.parseInt(records[(i + 1)]) != 0 ? 1 : 0;
          if (hasIds != 0)
          {
            this.systemId = Long.parseLong(records[(i + 2)]);
            this.assetId = Long.parseLong(records[(i + 3)]);
            this.keyId = Long.parseLong(records[(i + 4)]);
            
            refreshLicense(this.assetPath, this.systemId, this.assetId, this.keyId);
          }
          else
          {
            this.systemId = 0L;
            this.assetId = 0L;
            this.keyId = 0L;
            
            fetchAndDecrypt(this.assetPath, this.defaultPath);
          }
          // The wait is 1200 polls of 100 ms, 120 seconds in all. An interrupt is ignored and
          // counts as one poll.
          for (int attempt = 0; (attempt < 1200) && (!this.done); attempt++) {
            try
            {
              sleep(100L);
            }
            catch (InterruptedException e) {}
          }
          if (getLicensed()) {
            sendSimpleCommand(this.assetPath, Command.RequestLicense);
          }
        }
        i += 5;
      }
      postEvent(WVEvent.EndOfList, WVStatus.OK, null, null);
      
      TaskRegistry.getInstance().removeTask(this);
    }
  }
}
