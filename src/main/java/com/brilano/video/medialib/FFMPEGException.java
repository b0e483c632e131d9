/*
 * Unchecked exception that carries a numeric native error code; both constructors also put that
 * code into the message text.
 */
package com.brilano.video.medialib;

public class FFMPEGException extends RuntimeException {
    public static final int CODE_NO_SPACE = -28;
    int code;
    public FFMPEGException(int code) {
        super(String.valueOf(code));
        this.code = code;
    }

    public FFMPEGException(String message, int code) {
        super(message + " " + code);
        this.code = code;
    }
}
