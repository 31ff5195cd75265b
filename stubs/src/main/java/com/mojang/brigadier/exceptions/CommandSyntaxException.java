// Stand-in for Brigadier's CommandSyntaxException: a command that could not be parsed or run.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final CommandExceptionType type;
    private final Message message;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        // Never keeps a stack trace, unlike Brigadier by default.
        super(message.getString(), null, true, false);
        this.type = type;
        this.message = message;
    }

    public Message getRawMessage() {
        return message;
    }
}
