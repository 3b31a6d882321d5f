/*
 * A static front over one shared ClientGroupsImpl. Package code registers and unregisters group
 * managers, and the public removeClientFromGroups asks each registered manager to drop the client
 * from its groups.
 */
package com.dortaria.diffusion.clients.groups;

import com.dortaria.diffusion.api.topic.TopicClient;

/**
 * Contains client group management administration functions - they affect all
 * groups
 *
 */
public final class ClientGroups {

  private static ClientGroupsImpl theInstance = new ClientGroupsImpl();

  private ClientGroups() {
  }

  static void addGroupManager(ClientGroupManager groupManager) {
    theInstance.addGroupManager(groupManager);
  }

  static void removeGroupManager(ClientGroupManager groupManager) {
    theInstance.removeGroupManager(groupManager);
  }

  public static void removeClientFromGroups(TopicClient client) {
    theInstance.removeClientFromGroups(client);
  }
}
