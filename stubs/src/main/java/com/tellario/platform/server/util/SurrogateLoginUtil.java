package com.tellario.platform.server.util;

import java.util.UUID;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Stand-in for the platform's SurrogateLoginUtil: holds the account that scripts log in as.
 */
@Getter
@RequiredArgsConstructor
public class SurrogateLoginUtil {

    private final UUID accountId;
}
