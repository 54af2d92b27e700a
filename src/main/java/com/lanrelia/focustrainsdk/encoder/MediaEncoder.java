package com.lanrelia.focustrainsdk.encoder;

// TODO(issue 4): skeleton of the called members only; the issue fills in the real encoder.
public abstract class MediaEncoder {

    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);
    }
}
