/*
 * IOException subtype that carries only a message passed to its constructor.
 */
package com.zennorel.ftp;

import java.io.IOException;

public class HostVerificationException extends IOException {
    public HostVerificationException(String message) {
        super(message);
    }

    private static final long serialVersionUID = 275800484362084472L;
}
