/*
 * Value holder for one gateway status entry: a level, a timestamp, a title and a description,
 * exposed through the Gateway.StatusItem accessors. Equality and hashing use all four fields, so
 * items can be compared inside lists such as those held by status responses.
 */
package com.dortaria.diffusion.command.commands.gateway.status;

import com.dortaria.diffusion.gateway.Gateway;

import java.time.Instant;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class GatewayStatusItem implements Gateway.StatusItem {

    private final Gateway.StatusItem.Level level;
    private final Instant timestamp;
    private final String title;
    private final String description;

    public GatewayStatusItem(Gateway.StatusItem.Level level, Instant timestamp, String title, String description) {
        this.level = level;
        this.timestamp = timestamp;
        this.title = title;
        this.description = description;
    }

    @Override
    public Gateway.StatusItem.Level getLevel() {
        return level;
    }

    @Override
    public Instant getTimestamp() {
        return timestamp;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GatewayStatusItem)) {
            return false;
        }

        GatewayStatusItem that = (GatewayStatusItem) o;

        // Level is compared with ==, by reference; the other three fields go through
        // Objects.equals, so a null timestamp, title or description equals another null.
        return level == that.level &&
            Objects.equals(timestamp, that.timestamp) &&
            Objects.equals(title, that.title) &&
            Objects.equals(description, that.description);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, which keeps the two consistent.
        return Objects.hash(level, timestamp, title, description);
    }

    @Override
    public String toString() {
        return "StatusItem[" +
            "level=" + level +
            ", timestamp=" + timestamp +
            ", title='" + title + '\'' +
            ", description='" + description + '\'' +
            ']';
    }
}
