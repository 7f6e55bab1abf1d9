package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.util.HashMap;
import java.util.Random;
import java.util.zip.CRC32;

/**
 * This {@link com.ralrivel.drm.internal.BaseSession BASE SESSION} subclass
 * implements the actions associated with initialization of the DRM API.
 */
public final class DrmInitializer extends BaseSession {

    private HashMap<String, Object> settings;
    
    /**
     * Constructs the DRM initialization session and initializes its state
     * with DRM context and settings container.
     * 
     * @param p_context the DRM context to initialize this session with
     * @param p_settings the container with the required settings in it
     */
    public DrmInitializer(DrmContext p_context, HashMap<String, Object> p_settings) {
    	super(p_context);
    	settings = p_settings;
    }


    /**
     * Maps a command and its status to the event reported for this session.
     * @param cmd previously issued command
     * @param status the status of the command
     * @return always {@link WVEvent#Initialized}
     */
    @Override
	protected final WVEvent mapEvent(Command cmd, WVStatus status) {
		return WVEvent.Initialized;
	}

    /**
     * Reads the settings, passes them together with the nonce to the native
     * layer and checks the status it returns.
     * @param nonce the nonce to pass along with the settings
     * @throws DrmException if a mandatory setting is absent or the native layer reports an error
     */
    private void validateSettings(String nonce) throws DrmException {
		
		if (!settings.containsKey("WVPortalKey") )
			throw new DrmException(WVStatus.MandatorySettingAbsent, "WVPortalKey absent");
		
		String p_portal = (String) settings.get("WVPortalKey");
		
		if (!settings.containsKey("WVDRMServer") )
			throw new DrmException(WVStatus.MandatorySettingAbsent, "WVDRMServer absent");
		
		String p_server = (String) settings.get("WVDRMServer");

		// optional settings default to empty values
		String p_deviceId  = settings.containsKey("WVDeviceIDKey") 
		                     ? (String) settings.get("WVDeviceIDKey") : "";
		String p_assetDbId = settings.containsKey("WVAssetDBPathKey") 
		                     ? (String) settings.get("WVAssetDBPathKey") : "";
		String p_caUserData = settings.containsKey("WVCAUserDataKey") 
		                      ? (String) settings.get("WVCAUserDataKey") : "";
        String p_streamId = settings.containsKey("WVStreamIDKey") 
		                    ? (String) settings.get("WVStreamIDKey") : "";
        int p_licenseType = settings.containsKey("WVLicenseTypeKey") 
		                    ? (Integer) settings.get("WVLicenseTypeKey") : 0;
		String p_AndroidID = settings.containsKey("WVAndroidIDKey") 
		                     ? (String) settings.get("WVAndroidIDKey") : "";
		String p_WifiMac = settings.containsKey("WVWifiMacKey") 
		                   ? (String) settings.get("WVWifiMacKey") : "";
		String p_HWDevice = settings.containsKey("WVHWDeviceKey") 
		                    ? (String) settings.get("WVHWDeviceKey") : "";
		String p_HWModel = settings.containsKey("WVHWModelKey") 
		                   ? (String) settings.get("WVHWModelKey") : "";
		String p_UID = settings.containsKey("WVUIDKey") 
		               ? (String) settings.get("WVUIDKey") : "";
		
		String[] result = JNI.getInstance().updateClientInfo(NowOnlineTask.getContextHandle(),
				p_server, p_assetDbId, p_portal, p_caUserData, p_deviceId, p_streamId, p_licenseType, p_AndroidID, p_WifiMac, p_HWDevice, p_HWModel, p_UID,
				nonce);
		
		if ( result.length < 2 )
			throw new DrmException(WVStatus.SystemCallError, "");
		
		WVStatus status = WVStatus.fromCode(Integer.parseInt(result[0]));
		if ( status != WVStatus.OK )
			throw new DrmException(status, result[1]);
		
    }

    /**
     * Generates a random nonce and validates the settings with it.
     * @throws DrmException if a mandatory setting is absent or the native layer reports an error
     */
    public final void generateNonce() throws DrmException
    {
		Random rand = new Random();
		StringBuffer nonceBuffer = new StringBuffer();
		
		for (int i=0; i < 14; i++) {
			nonceBuffer.append(encodeChar(rand.nextInt(62)));
		}
		
		validateSettings(nonceBuffer.toString());
		
    }
    
    /**
     * Maps a value to an alphanumeric character: 0-25 to 'A'-'Z',
     * 26-51 to 'a'-'z' and 52-61 to '0'-'9'.
     */
    private static char encodeChar(int c) {
		
		int value = c % 62;
		
		if (value < 26) {
			value += 65;
		} else if (value < 52) {
			value += 71;
		} else {
			value -= 4;
		}
		
		return (char) value;
	}

    @Override
    public final void run() {

    	HashMap<String, Object> results = new HashMap<String, Object>();
		results.put("WVVersionKey", "5.0.0.12188");

		new Checksum();
		Random      	rand = new Random();

        if ( settings.containsKey("WVAndroidIDKey") )
        {
            byte[] androidIdBytes = ((String) settings.get("WVAndroidIDKey")).getBytes();

            // Compute a crc of the android id to use as seed
            CRC32 crc = new CRC32();
            crc.update(androidIdBytes, 0, androidIdBytes.length);
            
            // Seed pseudo-random number generator from the android id
            rand.setSeed((long) (crc.getValue() & 0xFFFFFFFFL));
        }

		int ivSeed = rand.nextInt();
		
		int m = JNI.getInstance().getNativeValue(NowOnlineTask.getContextHandle(), ivSeed);
		int mh;
		try {
		    mh = Checksum.seededChecksum(m);
		        if ( mh == 0 ) {
		            postEvent(WVEvent.InitializeFailed, WVStatus.TamperDetected, "serror (11) ", results);
			    return;
                    
        		}
		}
		catch (Exception e) {
            postEvent(WVEvent.InitializeFailed, WVStatus.TamperDetected, "serror (12) " + e.getMessage(), results);
            return;
	}

		try {
			NowOnlineTask.prepare();
			
			// Seed pseudo-random number generator
			Random rnd2 = new Random();
			rnd2.setSeed((long) m);
			
			rnd2.nextInt();
			
			int x = rnd2.nextInt(62);
			x -= (x % 3);
			x += 1;

			// internally we represent each byte as an int
			int a0 = m & 0x000000FF;
			int a1 = (m & 0x0000FF00) >>> 8;
			int a2 = (m & 0x00FF0000) >>> 16;
			int a3 = (m & 0xFF000000) >>> 24;
			int a4 = x & 0x000000FF;
			int a5 = 71;
			
			// two running sums modulo 255 over a1, a2, a0, a3, a4 and a5
			int b0 = a1 % 255;
			int b1 = b0 % 255;
			int b2 = (b0 + a2) % 255;
			int b3 = (b1 + b2) % 255;
			int b4 = (b2 + a0) % 255;
			int b5 = (b3 + b4) % 255;
			int b6 = (a3 + b4) % 255;
			int b7 = (b5 + b6) % 255;
			int b8 = (b6 + a4) % 255;
			int b9 = (b7 + b8) % 255;
			int ba = (b8 + a5) % 255;
			int bb = (b9 + ba) % 255;
			
			m = ((ba << 24) & 0xFF000000) | (rnd2.nextInt() & 0x00FFC000) | ((a4 << 8) & 0x00003F00) | (bb & 0x000000FF);
			if ( m == 0 ) { 
                postEvent(WVEvent.InitializeFailed, WVStatus.TamperDetected, "serror (13) ", results);
                return;
			}
		}
		catch (Exception e) {
			postEvent(WVEvent.InitializeFailed, WVStatus.TamperDetected, "serror (14) " + e.getMessage(), results);
            return;
		}
		
		
		// build the nonce from both checksums and random characters
		try {
			
			StringBuffer nonceBuffer = new StringBuffer();
			
			nonceBuffer.append(encodeChar(m & 0xf));
			nonceBuffer.append(encodeChar(rand.nextInt(62)));
			nonceBuffer.append(encodeChar((mh & 0x0F000000) >>> 24));
			nonceBuffer.append(encodeChar((mh & 0x000000F0) >>> 4));
			nonceBuffer.append(encodeChar(rand.nextInt(62)));
			nonceBuffer.append(encodeChar((m & 0x0F000000) >>> 24));
			nonceBuffer.append(encodeChar((mh & 0x00003F00) >>> 8));
			nonceBuffer.append(encodeChar((m & 0x000000F0) >>> 4));
			nonceBuffer.append(encodeChar((mh & 0xF0000000) >>> 28));
			nonceBuffer.append(encodeChar(rand.nextInt(62)));
			nonceBuffer.append(encodeChar((m & 0x00003F00) >>> 8));
			nonceBuffer.append(encodeChar(mh & 0x0000000F));
			nonceBuffer.append(encodeChar((m & 0xF0000000) >>> 28));
			nonceBuffer.append(encodeChar(rand.nextInt(62)));

	        validateSettings(nonceBuffer.toString());
			
	    } catch (DrmException ex) {
            postEvent(WVEvent.InitializeFailed, ex.status, ex.getMessage(), results);
            return;
	    }
    	
    	NowOnlineTask.markInitialized();
    	
        postEvent(WVEvent.Initialized, WVStatus.OK, null, results);
        return;
    }

}
