// Stand-in for the SFPlatform channel SDK's event callback.
package net.sifuba.sdk.api;

import android.os.Bundle;

public interface IEventHandler {
    void handleEvent(int code, Bundle data);
}
