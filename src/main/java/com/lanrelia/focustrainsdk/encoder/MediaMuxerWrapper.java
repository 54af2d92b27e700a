package com.lanrelia.focustrainsdk.encoder;

import android.content.Context;

import java.io.IOException;

// TODO(issue 4): skeleton of the called members only; the issue fills in the real muxer.
public class MediaMuxerWrapper {

    public MediaMuxerWrapper(Context context) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }

    public void prepare() throws IOException {
        throw new UnsupportedOperationException("TODO");
    }

    public void startRecording() {
        throw new UnsupportedOperationException("TODO");
    }

    public void stopRecording() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getOutputPath() {
        throw new UnsupportedOperationException("TODO");
    }
}
