package com.tellario.platform.email;

/**
 * Stand-in for the platform's EmailSender: only the type, which this module passes on.
 */
public class EmailSender {
}
