package com.lanrelia.focustrainsdk.encoder;

// TODO(issue 4): skeleton of the called members only; the issue fills in the real encoder.
public class MediaAudioEncoder extends MediaEncoder {

    public MediaAudioEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        throw new UnsupportedOperationException("TODO");
    }
}
