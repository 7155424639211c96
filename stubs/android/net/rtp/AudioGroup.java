// Stand-in for android.net.rtp.AudioGroup, which the Android SDK 35 jar lacks; no audio is carried.
package android.net.rtp;

public class AudioGroup
    {
    }
