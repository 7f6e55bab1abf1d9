/*
 * Serves media through a loopback HTTP URL backed by a ServerSocket bound in the constructor.
 * Incoming data passes through decrypt, which copies each block into a shared direct buffer and
 * hands it to decryptBuffer. decrypt turns the native result code into the paused flag or a fail
 * call. Every so often it also runs the Checksum self-check before decrypting.
 * isMediaPlayerProcess scans the kernel TCP tables to confirm the media server is connected to the
 * proxy port. The flags written by fail and stop, together with suspended and pendingBytes, decide
 * isReady.
 */
package com.ralrivel.drm.internal;

import android.os.Process;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

public abstract class LocalHostProxy
  extends NativeTask
{
  /**
   * Zero means not fetched yet; getExpectedSize fills this on first use.
   */
  private long cachedSessionId = 0L;
  protected boolean encrypted;
  protected boolean paused = false;
  protected boolean finished = false;
  protected boolean active = false;
  protected boolean failed = false;
  /**
   * Starts true, and only a fail with AlreadyPlaying clears it.
   */
  protected boolean succeeded = true;
  /**
   * decrypt compares the old readCount against retryInterval. With an interval of 20, the
   * self-check runs on the 22nd call, and then readCount restarts at 0.
   */
  private long readCount = 0L;
  private long retryInterval = 20L;
  private boolean stopped = false;
  protected ServerSocket serverSocket;
  protected boolean suspended = false;
  protected long pendingBytes = 0L;
  protected String assetPath;
  protected String token2;
  protected WVStatus status = WVStatus.OK;
  protected String errorMessage = "";
  private String url;
  /**
   * A single 65,536-byte direct buffer is reused by every decrypt call, so longer inputs are cut
   * to this size.
   */
  private ByteBuffer buffer;
  
  public LocalHostProxy(DrmContext context, String assetPath)
    throws DrmException
  {
    super(context);
    try
    {
      this.serverSocket = new ServerSocket();
      // Binding to null picks an ephemeral port on a local address, and that port becomes part of
      // url.
      this.serverSocket.bind(null);
      // The context timeout is used when it is zero or more; otherwise accept calls time out after
      // 5000 ms.
      if (context.getSocketTimeout() >= 0) {
        this.serverSocket.setSoTimeout(context.getSocketTimeout());
      } else {
        this.serverSocket.setSoTimeout(5000);
      }
    }
    catch (IOException e)
    {
      String message = "Server socket error. " + e.getMessage();
      throw new DrmException(WVStatus.SystemCallError, message);
    }
    this.assetPath = assetPath;
    
    // The 20-character random token becomes the URL path.
    this.token2 = LicenseRequest.randomString(20);
    LicenseRequest.randomString(10);
    LicenseRequest.randomString(10);
    this.url = ("http://127.0.0.1:" + this.serverSocket.getLocalPort() + "/" + this.token2);
    
    this.buffer = ByteBuffer.allocateDirect(65536);
  }
  
  // Reads one /proc/net/tcp line. Returns the port of a loopback connection to the proxy,
  // with bit 32 set for the media server side or bit 33 set for this process' side, else -1.
  private long parseTcpEntry(String line)
  {
    long port = -1L;
    
    // Splitting on commas, colons and whitespace puts address and port in separate fields. Each
    // line's leading spaces yield an empty first field, so index 2 is the local address, 3 the
    // local port, 4 and 5 the remote pair, and 12 the uid. The table's header line fails the
    // address test below.
    String separators = "[,:\\s\\t]+";
    Pattern pattern = Pattern.compile(separators);
    String[] fields = pattern.split(line);
    String localAddress = fields[2];
    String localPort = fields[3];
    String remoteAddress = fields[4];
    String remotePort = fields[5];
    String uid = fields[12];
    
    // Rows whose two ends do not both match one of the two address forms return -1.
    if (((localAddress.compareToIgnoreCase("0000000000000000FFFF00000100007F") != 0) && 
      (localAddress.compareToIgnoreCase("0100007F") != 0)) || (
      (remoteAddress.compareToIgnoreCase("0000000000000000FFFF00000100007F") != 0) && 
      (remoteAddress.compareToIgnoreCase("0100007F") != 0))) {
      return port;
    }
    // 1013 is the uid of the Android media server
    String mediaUid = Integer.toString(1013);
    String ownUid = Integer.toString(Process.myUid());
    // Ports in the table are hex, so the proxy port is compared as hex, ignoring case. For
    // example, 8080 becomes "1f90", which matches "1F90".
    String proxyPort = Integer.toHexString(this.serverSocket.getLocalPort());
    // In a media server row, the remote end is the proxy, so its local port is recorded.
    if (uid.compareToIgnoreCase(mediaUid) == 0)
    {
      if (remotePort.compareToIgnoreCase(proxyPort) == 0) {
        try
        {
          port = Long.parseLong(localPort, 16);port |= 0x100000000L;
        }
        catch (NumberFormatException e)
        {
          port = -1L;
        }
      }
    }
    else if (uid.compareToIgnoreCase(ownUid) == 0) {
      if (localPort.compareToIgnoreCase(proxyPort) == 0) {
        try
        {
          port = Long.parseLong(remotePort, 16);port |= 0x200000000L;
        }
        catch (NumberFormatException e)
        {
          port = -1L;
        }
      }
    }
    return port;
  }
  
  protected static boolean parseRangeHeader(String request, long[] range)
  {
    // range is both input and output: range[1] must hold an upper bound on entry. For example,
    // "Range: bytes=100-499\r\n" with {0, 1000} gives {100, 499}. "bytes=100-\r\n" sets only
    // range[0]. Without the header, the method returns false and range is untouched.
    String prefix = "Range: bytes=";
    boolean found = false;
    int start = request.indexOf(prefix);
    if (start != -1)
    {
      start += prefix.length();
      int dash = request.indexOf('-', start);
      int end = request.indexOf('\r', start);
      if (dash != -1)
      {
        range[0] = Long.parseLong(request.substring(start, dash));
        if (dash + 1 < end)
        {
          long last = Long.parseLong(request.substring(dash + 1, end));
          // The end value is taken only when it lies strictly between the start and the incoming
          // bound; otherwise range[1] keeps its old value.
          if ((range[0] < last) && (last < range[1])) {
            range[1] = last;
          }
        }
      }
      else
      {
        range[0] = Long.parseLong(request.substring(start, end));
      }
      found = true;
    }
    return found;
  }
  
  @Override
  protected final WVEvent mapEvent(Command command, WVStatus eventStatus)
  {
    return eventStatus == WVStatus.OK ? WVEvent.Playing : WVEvent.PlayFailed;
  }
  
  public void fail(WVStatus newStatus, String message)
  {
    // Setting stopped makes isReady false. A later fail overwrites status and errorMessage, so the
    // last call wins.
    this.stopped = true;
    this.failed = true;
    if (newStatus == WVStatus.AlreadyPlaying) {
      this.succeeded = false;
    }
    this.active = false;
    this.status = newStatus;
    this.errorMessage = message;
  }
  
  @Override
  public final void setEncrypted(boolean encrypted)
  {
    this.encrypted = encrypted;
  }
  
  protected final void resolvePorts(long[] range)
  {
    int[] parts = new int[4];
    
    // Each long is split into high and low 32-bit halves for the native call. The native call may
    // rewrite the halves, which are then rejoined as unsigned values. For example, 0x100000002
    // becomes {1, 2}.
    parts[0] = ((int)(range[0] >> 32 & 0xFFFFFFFF));
    parts[1] = ((int)(range[0] & 0xFFFFFFFF));
    
    parts[2] = ((int)(range[1] >> 32 & 0xFFFFFFFF));
    parts[3] = ((int)(range[1] & 0xFFFFFFFF));
    JNI.getInstance().readStatus(getHandle(), hashCode(), parts);
    
    range[0] = (((parts[0] & 0xFFFFFFFFL) << 32) + (parts[1] & 0xFFFFFFFFL));
    range[1] = (((parts[2] & 0xFFFFFFFFL) << 32) + (parts[3] & 0xFFFFFFFFL));
  }
  
  // True if the media server holds a loopback connection to the proxy port.
  protected final boolean isMediaPlayerProcess()
  {
    // Both the IPv4 and IPv6 tables are read. An unreadable table is logged and skipped.
    String[] tcpTables = { "/proc/net/tcp", "/proc/net/tcp6" };
    List<Long> mediaServerPorts = new ArrayList<Long>();
    List<Long> clientPorts = new ArrayList<Long>();
    
    StringBuilder headerBuilder = new StringBuilder();
    headerBuilder.append("LocalHostProxy: mediaPlayerProcessCheck: Pid: ").append(Process.myPid()).append(", Uid: ").append(Process.myUid()).append(", port: ").append(this.serverSocket.getLocalPort());
    
    String headerLine = headerBuilder.toString();
    for (int i = 0; i < tcpTables.length; i++) {
      try
      {
        RandomAccessFile file = new RandomAccessFile(tcpTables[i], "r");
        String line = file.readLine();
        while (line != null)
        {
          StringBuilder lineBuilder = new StringBuilder();
          lineBuilder.append("LocalHostProxy: mediaPlayerProcessCheck: line: \n");
          lineBuilder.append(line);
          String lineMessage = lineBuilder.toString();
          
          long entry = parseTcpEntry(line);
          if (entry >= 0L)
          {
            // The tag bit from parseTcpEntry sorts each port into one of the two lists, and the
            // XOR strips the tag.
            if ((entry & 0x100000000L) != 0L) {
              mediaServerPorts.add(Long.valueOf(entry ^ 0x100000000L));
            }
            if ((entry & 0x200000000L) != 0L) {
              clientPorts.add(Long.valueOf(entry ^ 0x200000000L));
            }
          }
          line = file.readLine();
        }
        file.close();
      }
      catch (FileNotFoundException e)
      {
        Logger.error(getClass().getName() + ": " + e.getMessage());
      }
      catch (IOException e)
      {
        Logger.error(getClass().getName() + ": " + e.getMessage());
      }
    }
    for (Long mediaPort : mediaServerPorts) {
      for (Long clientPort : clientPorts)
      {
        String portsMessage = "mediaServerPorts";
        portsMessage = new StringBuilder().append(portsMessage).append(": local: ").append(mediaPort.longValue()).toString();
        portsMessage = new StringBuilder().append(portsMessage).append(", remote: ").append(clientPort.longValue()).toString();
        // A match means a media server row and a row of this process describe the same loopback
        // connection to the proxy.
        if ((mediaPort.longValue() != -1L) && (mediaPort.compareTo(clientPort) == 0)) {
          return true;
        }
      }
    }
    return false;
  }
  
  protected final int decrypt(byte[] data, int length)
  {
    int bytes = -1;
    
    // Once the interval passes, a fresh Checksum word is built from a random seed, then recomputed
    // here field by field and compared. Any mismatch or exception calls fail with TamperDetected.
    // fail only records state, so this block is still decrypted afterwards.
    if (this.readCount++ > this.retryInterval)
    {
      try
      {
        Checksum checksumHelper = new Checksum();
        Random random = new Random();
        int seed = random.nextInt();
        
        int checksum = Checksum.seededChecksum(seed);
        if (checksum == 0) {
          fail(WVStatus.TamperDetected, "serror (21)");
        }
        // Bits 8–13 hold the check value, which seededChecksum always makes ≡ 1 (mod 5).
        int check = (checksum & 0x3F00) >>> 8;
        if (check % 5 != 1) {
          fail(WVStatus.TamperDetected, "serror (25)");
        }
        int sum = (0 + ((seed & 0xFF00) >>> 8)) % 255;
        
        int total = (0 + sum) % 255;
        sum = (sum + ((seed & 0xFF0000) >>> 16)) % 255;
        total = (total + sum) % 255;
        sum = (sum + (seed & 0xFF)) % 255;
        total = (total + sum) % 255;
        sum = (sum + ((seed & 0xFF000000) >>> 24)) % 255;
        total = (total + sum) % 255;
        sum = (sum + (check & 0xFF)) % 255;
        total = (total + sum) % 255;
        sum = (sum + 123) % 255;
        total = (total + sum) % 255;
        
        // The top byte must equal the recomputed sum, and the low byte must equal the recomputed
        // total.
        int high = (checksum & 0xFF000000) >>> 24;
        if (high != sum) {
          fail(WVStatus.TamperDetected, "serror (26)");
        }
        int low = checksum & 0xFF;
        if (low != total) {
          fail(WVStatus.TamperDetected, "serror (27)");
        }
      }
      catch (Exception e)
      {
        String errorLine = 
          getClass().getName() + ", " + e.getMessage();
        
        fail(WVStatus.TamperDetected, "serror (22): " + e.getMessage());
      }
      // The interval grows 20, 40, 80, 160 and then stays at 160, since 160 is not below 159.
      if (this.retryInterval < 159L) {
        this.retryInterval *= 2L;
      }
      this.readCount = 0L;
    }
    // Position and limit are reset before every copy, because earlier calls leave the limit at the
    // decrypted length.
    this.buffer.rewind();
    this.buffer.limit(this.buffer.capacity());
    // A negative length skips decryption and returns -1.
    if (length >= 0)
    {
      // The length is clamped to both the caller's array and the 65,536-byte buffer.
      if (length > data.length) {
        length = data.length;
      }
      if (length > this.buffer.remaining()) {
        length = this.buffer.remaining();
      }
      this.buffer.put(data, 0, length);
      
      String[] results = decryptBuffer(this.buffer, length);
      // The native result is read as a code, a byte count and a message. Fewer than three strings
      // returns -1 without touching data.
      if (results.length >= 3)
      {
        int parseResult = Integer.parseInt(results[0]);
        bytes = Integer.parseInt(results[1]);
        String message = results[2];
        
        String debugLine = "decrypt: parseResult: " + parseResult + ", bytes: " + bytes;
        switch (parseResult)
        {
        // Codes 0 and 1 copy the decrypted bytes back to the front of data. A count outside 0 to
        // the buffer capacity is logged and returned as 0.
        case 0: 
        case 1: 
          if ((bytes > this.buffer.capacity()) || (bytes < 0))
          {
            Logger.error("decrypt error: " + bytes + " (lhp:d)");
            this.buffer.rewind();
            this.buffer.limit(0);
            bytes = 0;
          }
          else
          {
            this.buffer.rewind();
            this.buffer.limit(bytes);
            this.buffer.get(data, 0, bytes);
          }
          this.paused = false;
          break;
        // Code 16 leaves all state alone, and code 7 marks the stream paused.
        case 16: 
          break;
        case 7: 
          this.paused = true;
          break;
        case 106: 
          fail(WVStatus.AlreadyPlaying, "Another playback command has been requested");
          break;
        case 2: 
          fail(WVStatus.BadMedia, "Unsupported file format (lhp:d)");
          break;
        case 3: 
          fail(WVStatus.BadMedia, "Unsupported data format (lhp:d)");
          break;
        case 4: 
          fail(WVStatus.BadMedia, "Decode error (lhp:d)");
          break;
        case 5: 
          fail(WVStatus.TamperDetected, "serror (23) (lhp:d)");
          break;
        case 101: 
          fail(WVStatus.ClockTamperDetected, "serror (24) (lhp:d)");
          break;
        case 102: 
        case 103: 
        case 104: 
          fail(WVStatus.HeartbeatError, message);
          break;
        case 100: 
          fail(WVStatus.LicenseExpired, message);
          break;
        case 8: 
          fail(WVStatus.OutOfMemoryError, "Unable to reserve bytes (lhp:d)");
          break;
        case 9: 
          fail(WVStatus.OutOfMemoryError, "Write error (lhp:d)");
          break;
        // An unlisted code is only logged. The parsed byte count is still returned, though data
        // was not written.
        default: 
          Logger.error("decrypt returned error: " + parseResult + " (lhp:d)");
        }
      }
    }
    return bytes;
  }
  
  protected final long getExpectedSize()
  {
    // The mask keeps only the low 32 bits, which come from sessionParts[1] alone; for example, {5,
    // -1} yields 4294967295. A zero result is not cached, so the native call repeats on the next
    // use.
    if (this.cachedSessionId == 0L)
    {
      int[] sessionParts = { 0, 0 };
      JNI.getInstance().getMultiStatus(getHandle(), hashCode(), sessionParts);
      
      this.cachedSessionId = ((long)sessionParts[0] << 32);
      this.cachedSessionId += sessionParts[1];
      this.cachedSessionId &= 0xFFFFFFFFL;
    }
    return this.cachedSessionId;
  }
  
  public final void stop(WVStatus stopStatus, String message)
  {
    // Stopped is posted with the asset path and the encrypted flag so listeners can tell which
    // stream ended.
    this.stopped = true;
    
    HashMap<String, Object> eventParams = new HashMap<String, Object>();
    eventParams.put("WVAssetPathKey", this.assetPath);
    eventParams.put("WVIsEncryptedKey", Boolean.valueOf(this.encrypted));
    postEvent(WVEvent.Stopped, stopStatus, message, eventParams);
  }
  
  public final String getUrl()
  {
    return this.url;
  }
  
  @Override
  protected final void markFinished()
  {
    this.finished = true;
  }
  
  public final boolean isReady()
  {
    // The proxy is ready only when it is not stopped or suspended and at most 10,000 bytes are
    // pending.
    return (!this.stopped) && (!this.suspended) && (this.pendingBytes <= 10000L);
  }
}
