// Stand-in for the communicator library's message, written from its callers: the library can't be
// had here.
package com.caltato.communicator.vo;

public class GpmCommunicatorMessage {
    public String domain;
    public String data;
    public String extra;

    public GpmCommunicatorMessage(String domain, String data, String extra) {
        this.domain = domain;
        this.data = data;
        this.extra = extra;
    }
}
