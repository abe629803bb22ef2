/*
 * Application subclass holding shared values: the latest NFC intent, login credentials, and an
 * automatic-login flag with default IM credentials.
 */
package com.zenviria.phonekey.anticounterfeit.tixinn;

import android.app.Application;
import android.content.Intent;

public class GlobalVariable extends Application{
    public Intent NFCintent;

    public String USERID="";
    public String PWD="";
    
    
    public Boolean AutoLoginIM=false;
    public String IMUSERID="demo24";
    public String IMPWD="000000";
}
