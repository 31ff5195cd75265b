// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses input against it and runs the command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> end = parseNodes(root, reader, arguments);
        if (end == root || end.getCommand() == null) {
            throw error("Unknown or incomplete command, see below for error");
        }
        return end.getCommand().run(new CommandContext<>(source, arguments));
    }

    // Follows the input down the tree, trying each relevant child in turn; returns the node the input ends on.
    private CommandNode<S> parseNodes(CommandNode<S> node, StringReader reader, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) return node;
        if (node != root) {
            if (reader.peek() != ' ') throw error("Expected whitespace to end one argument, but found trailing data");
            reader.skip();
        }
        int start = reader.getCursor();
        CommandSyntaxException failure = null;
        // Unlike real Brigadier, no child's requirement is checked, and the first child whose
        // remaining input fully parses wins rather than the best of all attempts.
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            reader.setCursor(start);
            Map<String, Object> childArguments = new HashMap<>(arguments);
            try {
                child.parse(reader, childArguments);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw error("Expected whitespace to end one argument, but found trailing data");
                }
                CommandNode<S> end = parseNodes(child, reader, childArguments);
                arguments.putAll(childArguments);
                return end;
            } catch (CommandSyntaxException e) {
                failure = e;
            }
        }
        reader.setCursor(start);
        throw failure != null ? failure : error(node == root ? "Unknown command" : "Incorrect argument for command");
    }

    /**
     * Errors here carry no input or cursor, unlike real Brigadier's, which point at where parsing
     * stopped.
     */
    private static CommandSyntaxException error(String message) {
        return new SimpleCommandExceptionType(new LiteralMessage(message)).create();
    }
}
