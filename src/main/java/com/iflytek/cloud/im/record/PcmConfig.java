package com.iflytek.cloud.im.record;

/**
 * The format of raw PCM data, in AudioTrack/AudioFormat values. channelConfig 2 is the legacy
 * mono value (CHANNEL_CONFIGURATION_MONO); AudioPlayer turns it into CHANNEL_OUT_MONO.
 */
public class PcmConfig {

    public int sampleRate;
    public int channelConfig;
    public int audioFormat;
}
