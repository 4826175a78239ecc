package com.tellario.appaccessmanagement.projection;

import java.util.UUID;

import lombok.Value;

/**
 * Stand-in for the platform's group projection: a group of a software, owned by an account, static
 * or not.
 */
@Value
public class GroupBasicView {

    UUID groupId;
    String groupName;
    UUID softwareId;
    UUID accountId;
    boolean staticGroup;
}
