/*
 * Checked exception thrown from connect when the server rejects the login.
 */
package com.zennorel.ftp;

public class FtpInvalidUserException extends Exception {

    private static final long serialVersionUID = 3615057896422320577L;

    public FtpInvalidUserException(String message) {
        super(message);
    }
}
