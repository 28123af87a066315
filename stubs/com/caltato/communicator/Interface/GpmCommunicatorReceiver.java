// Stand-in for the communicator library's receiver type, written from its callers: the library
// can't be had here.
package com.caltato.communicator.Interface;

import com.caltato.communicator.vo.GpmCommunicatorMessage;

public interface GpmCommunicatorReceiver {
    void onRequestMessageAsync(GpmCommunicatorMessage message);

    GpmCommunicatorMessage onRequestMessageSync(GpmCommunicatorMessage message);
}
