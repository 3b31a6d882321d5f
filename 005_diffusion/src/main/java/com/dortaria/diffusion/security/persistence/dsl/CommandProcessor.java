package com.dortaria.diffusion.security.persistence.dsl;

/**
 * Process commands from a script.
 */
public interface CommandProcessor {

    /**
     * Result of processing a command.
     */
    public final class CommandResult {
        /**
         * Success is one shared instance whose message is null. A null message marks a successful
         * result.
         */
        private static final CommandResult SUCCESS = new CommandResult(null);

        private final String errorMessage;

        /**
         * @return Return a successful command result.
         */
        public static CommandResult success() {
            return SUCCESS;
        }

        /**
         * @param message the error message.
         * @return Return an error command result.
         */
        public static CommandResult error(String message) {
            // Every call creates a new result that keeps the message as given.
            return new CommandResult(message);
        }

        private CommandResult(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        /**
         * @return If the command failed, this gives the reason. Otherwise this method returns <code>null</code>.
         */
        String getErrorMessage() {
            return errorMessage;
        }
    }
}
