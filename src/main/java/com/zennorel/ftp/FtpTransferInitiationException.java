/*
 * IOException subtype thrown when a transfer cannot start or its target is rejected.
 */
package com.zennorel.ftp;

import java.io.IOException;

public class FtpTransferInitiationException extends IOException {
    private static final long serialVersionUID = 4240098145144415079L;

    public FtpTransferInitiationException(String message) {
        super(message);
    }
}
