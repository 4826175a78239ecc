package com.tellario.appaccessmanagement.service;

import com.tellario.appaccessmanagement.projection.GroupBasicView;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Stand-in for the platform's group service: the assignment lookups over the groups added to it.
 */
public class IkonGroupService {

    private final List<GroupBasicView> groups = new CopyOnWriteArrayList<>();

    public void addGroup(GroupBasicView group) {
        groups.add(group);
    }

    public List<GroupBasicView> getStaticSoftwareGroupsByGroupIdsForAssignment(UUID softwareId, List<UUID> groupIds) {
        return findSoftwareGroups(softwareId, group -> group.isStaticGroup() && groupIds.contains(group.getGroupId()));
    }

    public List<GroupBasicView> getSoftwareGroupsForAssignment(UUID softwareId, UUID accountId, List<String> groupNames) {
        return findSoftwareGroups(softwareId, group -> accountId.equals(group.getAccountId()) && groupNames.contains(group.getGroupName()));
    }

    public List<GroupBasicView> getStaticSoftwareGroupsByGroupNamesForAssignment(UUID softwareId, List<String> groupNames) {
        return findSoftwareGroups(softwareId, group -> group.isStaticGroup() && groupNames.contains(group.getGroupName()));
    }

    private List<GroupBasicView> findSoftwareGroups(UUID softwareId, Predicate<GroupBasicView> filter) {
        return groups.stream().filter(group -> group.getSoftwareId().equals(softwareId) && filter.test(group)).toList();
    }
}
