package com.dortaria.diffusion.clients.groups;

import com.dortaria.diffusion.api.topic.TopicClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class implements the formal singular singleton interface to the multitude
 * of potential ClientGroups across all existing publishers.
 *
 */
final class ClientGroupsImpl {

  /**
   * Copy-on-write, so removeClientFromGroups iterates a stable snapshot while managers register or
   * unregister.
   */
  private List<ClientGroupManager> theGroupManagers =
      new CopyOnWriteArrayList<>();

  void addGroupManager(ClientGroupManager groupManager) {
    theGroupManagers.add(groupManager);
  }

  void removeGroupManager(ClientGroupManager groupManager) {
    theGroupManagers.remove(groupManager);
  }

  void removeClientFromGroups(TopicClient client) {
    // Does nothing if no manager is registered. Otherwise every registered manager is asked to
    // drop the client.
    for (ClientGroupManager groupManager : theGroupManagers) {
      groupManager.removeClientFromGroups(client);
    }
  }
}
