/*
 * Unchecked exception that carries a detail message and nothing else.
 */
package com.prirovik.videos.exception;

public class MediaMountedException extends RuntimeException {
    public MediaMountedException(String detailMessage) {
        super(detailMessage);
    }
}
