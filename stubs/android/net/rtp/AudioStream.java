// Stand-in for android.net.rtp.AudioStream, which the Android SDK 35 jar lacks; no audio is carried.
package android.net.rtp;

import java.net.InetAddress;

public class AudioStream
    {
    private InetAddress remoteAddress;
    private int remotePort;
    private AudioGroup group;

    public void associate(InetAddress address, int port)
        {
        remoteAddress = address;
        remotePort = port;
        }

    public void join(AudioGroup group)
        {
        this.group = group;
        }
    }
