/*
 * Read-only view shared by subscription replies: a routing flag, a target topic path and a
 * conversation id.
 */
package com.dortaria.diffusion.command.commands.control.subscription;

import com.dortaria.diffusion.conversation.ConversationId;

public interface RoutingSubscriptionResponse {
    public boolean isRouting();
    public String getTargetTopicPath();
    public ConversationId getConversationId();
}
