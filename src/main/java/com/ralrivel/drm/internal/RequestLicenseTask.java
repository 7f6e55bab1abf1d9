/*
 * Requests a license for one asset, given either a path or the three ids. With a path, the asset
 * record is looked up first: its flag decides whether ids from the record replace those held. If
 * all ids are zero, fetchAndDecrypt runs with empty key data; otherwise refreshLicense runs. The
 * task then polls up to 120 seconds for markDone and sends RequestLicense if the asset is
 * licensed.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;

public final class RequestLicenseTask
  extends MediaLicenseRequest
{
  private long systemId;
  private long assetId;
  private long keyId;
  private String assetPath;
  private boolean done;
  private String keyData;
  
  public RequestLicenseTask(DrmContext context, long systemId, long assetId, long keyId)
  {
    super(context);
    
    this.systemId = systemId;
    this.assetId = assetId;
    this.keyId = keyId;
    this.assetPath = "";
    this.keyData = "";
    this.done = false;
  }
  
  public RequestLicenseTask(DrmContext context, String assetPath)
  {
    super(context);
    
    this.assetPath = assetPath;
    this.keyData = "";
    this.done = false;
  }
  
  @Override
  protected final WVEvent mapEvent(Command command, WVStatus status)
  {
    return status == WVStatus.OK ? WVEvent.LicenseReceived : WVEvent.LicenseRequestFailed;
  }
  
  @Override
  protected final HashMap<String, Object> getEventParams()
  {
    // Unlike in NowOnlineTask, a map is always returned, and ids are added even without a path.
    HashMap<String, Object> eventParams = new HashMap<String, Object>();
    if ((this.assetPath != null) && (this.assetPath.length() > 0))
    {
      eventParams.put("WVAssetPathKey", this.assetPath);
      if (this.assetPath.startsWith("http")) {
        eventParams.put("WVAssetTypeKey", Integer.valueOf(2));
      } else {
        eventParams.put("WVAssetTypeKey", Integer.valueOf(1));
      }
    }
    if ((this.systemId != 0L) || (this.assetId != 0L) || (this.keyId != 0L))
    {
      eventParams.put("WVSystemIDKey", Long.valueOf(this.systemId));
      eventParams.put("WVAssetIDKey", Long.valueOf(this.assetId));
      eventParams.put("WVKeyIDKey", Long.valueOf(this.keyId));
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
    if (this.assetPath.length() > 0)
    {
      String[] rebuilt = JNI.getInstance().queryAssetRecord(getHandle(), hashCode(), this.assetPath);
      // Fewer than two strings means the lookup failed; two to four strings carry a status in [0]
      // and a message in [1].
      if ((rebuilt == null) || (rebuilt.length < 2))
      {
        postEvent(WVEvent.LicenseRequestFailed, WVStatus.OutOfMemoryError, "JNI call failed( rlt:r)", getEventParams());
        
        TaskRegistry.getInstance().removeTask(this);return;
      }
      if (rebuilt.length < 5)
      {
        postEvent(WVEvent.LicenseRequestFailed, WVStatus.fromCode(Integer.parseInt(rebuilt[0])), rebuilt[1], getEventParams());
        
        TaskRegistry.getInstance().removeTask(this);
        return;
      }
      // When the flag in [1] is zero, the ids keep their constructor values.
      int hassystemid = Integer.parseInt(rebuilt[1]) != 0 ? 1 : 0;
      if (hassystemid != 0)
      {
        this.systemId = Long.parseLong(rebuilt[2]);
        this.assetId = Long.parseLong(rebuilt[3]);
        this.keyId = Long.parseLong(rebuilt[4]);
      }
    }
    if ((this.systemId == 0L) && (this.assetId == 0L) && (this.keyId == 0L)) {
      fetchAndDecrypt(this.assetPath, this.keyData);
    } else {
      refreshLicense(this.assetPath, this.systemId, this.assetId, this.keyId);
    }
    // done is never reset here, so only the first run waits for markDone. The wait is 1200 polls
    // of 100 ms, and an interrupt counts as one poll.
    for (int i = 0; (i < 1200) && (!this.done); i++) {
      try
      {
        sleep(100L);
      }
      catch (InterruptedException e) {}
    }
    if (getLicensed()) {
      sendSimpleCommand(this.assetPath, Command.RequestLicense);
    }
    TaskRegistry.getInstance().removeTask(this);
  }
}
