/*
 * States of a transcode. isEnd is true for both finished outcomes, success or failure.
 */
package jp.co.dradania.exilimconnectnext.ui;

public enum TranscodeStatus {
    NO_NEED,
    WILL_TRANSCODE,
    TRANSCODING,
    DID_TRANSCODE,
    DID_FAIL;

    public boolean isTranscoding() {
        return (this == TRANSCODING);
    }

    public boolean isEnd() {
        return (this == DID_TRANSCODE || this == DID_FAIL);
    }
}
