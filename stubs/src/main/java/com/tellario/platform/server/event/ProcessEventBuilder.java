package com.tellario.platform.server.event;

/**
 * Stand-in for the platform's ProcessEventBuilder: only the type, which this module passes on.
 */
public class ProcessEventBuilder {
}
