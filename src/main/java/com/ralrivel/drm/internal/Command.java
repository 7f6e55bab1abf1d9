/*
 * Decodes an integer command code into a Command constant. Codes 0 to 16 map in the same order as
 * the constants are declared. Every other value, negatives included, decodes as Unknown.
 */
package com.ralrivel.drm.internal;

public enum Command
{
  /**
   * The case numbers in fromCode follow this declaration order. A new constant needs its own case
   * there, or its code will decode as Unknown.
   */
  Initialize,  Terminate,  SetCredentials,  Play,  Stop,  Register,  RegisterLicense,  Unregister,  NowOnlineAllFirst,  NowOnlineAll,  NowOnlineAllEndOfList,  RequestLicense,  QueryAll,  QueryAllEndOfList,  Query,  SecureStore,  SecureRetrieve,  Unknown;
  
  public static Command fromCode(int code)
  {
    Command command;
    switch (code)
    {
    case 0: 
      command = Initialize;
      break;
    case 1: 
      command = Terminate;
      break;
    case 2: 
      command = SetCredentials;
      break;
    case 3: 
      command = Play;
      break;
    case 4: 
      command = Stop;
      break;
    case 5: 
      command = Register;
      break;
    case 6: 
      command = RegisterLicense;
      break;
    case 7: 
      command = Unregister;
      break;
    case 8: 
      command = NowOnlineAllFirst;
      break;
    case 9: 
      command = NowOnlineAll;
      break;
    case 10: 
      command = NowOnlineAllEndOfList;
      break;
    case 11: 
      command = RequestLicense;
      break;
    case 12: 
      command = QueryAll;
      break;
    case 13: 
      command = QueryAllEndOfList;
      break;
    case 14: 
      command = Query;
      break;
    case 15: 
      command = SecureStore;
      break;
    case 16: 
      command = SecureRetrieve;
      break;
    // Codes of 17 and above, and all negative codes, land here.
    default: 
      command = Unknown;
    }
    return command;
  }
}
