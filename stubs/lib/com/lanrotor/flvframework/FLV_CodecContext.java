/* Stand-in for the Java layer of the native FLV/RTMP streaming library (not available); its native side is shadowed under Robolectric by stubs/device. */
package com.lanrotor.flvframework;

public class FLV_CodecContext {
    public FLV_MediaType mediaType;
    public FLV_Codec codec;
    public int sampleRate;
    public FLV_ChannelLayout channelLayout;
    public FLV_SampleFormat sampleFormat;

    /** The raw form handed to the native side: ordinals (-1 when unset) and the sample rate. */
    public int[] ToNative() {
        return new int[]{ordinal(mediaType), ordinal(codec), sampleRate, ordinal(channelLayout), ordinal(sampleFormat)};
    }

    private static int ordinal(Enum<?> value) {
        return value != null ? value.ordinal() : -1;
    }
}
