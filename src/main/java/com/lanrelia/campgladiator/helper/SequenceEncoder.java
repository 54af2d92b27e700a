package com.lanrelia.campgladiator.helper;

import org.jcodec.common.model.Picture;

import java.io.File;
import java.io.IOException;

// TODO(issue 5): skeleton of the called members only; the issue fills in the real encoder.
public class SequenceEncoder {

    public SequenceEncoder(File out, int width, int height) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }

    public void encodeNativeFrame(Picture rgb, long frameDuration) throws IOException {
        throw new UnsupportedOperationException("TODO");
    }

    public void finish() throws IOException {
        throw new UnsupportedOperationException("TODO");
    }
}
