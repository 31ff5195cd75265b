// Stand-in for Brigadier's CommandNode: a node of the command tree with children and an optional command.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;

    protected CommandNode(Command<S> command) {
        this.command = command;
    }

    public Command<S> getCommand() {
        return command;
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    // A child with the same name is merged: its command is replaced and its children added.
    public void addChild(CommandNode<S> node) {
        // A RootCommandNode is accepted as a child here, while Brigadier throws
        // UnsupportedOperationException for one.
        CommandNode<S> existing = children.get(node.getName());
        if (existing == null) {
            children.put(node.getName(), node);
            return;
        }
        if (node.getCommand() != null) existing.command = node.getCommand();
        for (CommandNode<S> grandchild : node.getChildren()) existing.addChild(grandchild);
    }

    // A literal matching the next word is the only candidate; otherwise every argument child is.
    public Collection<? extends CommandNode<S>> getRelevantNodes(StringReader input) {
        int start = input.getCursor();
        int end = input.getString().indexOf(' ', start);
        String word = input.getString().substring(start, end < 0 ? input.getTotalLength() : end);
        CommandNode<S> literal = children.get(word);
        if (literal instanceof LiteralCommandNode) return List.of(literal);
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : children.values()) {
            if (child instanceof ArgumentCommandNode) arguments.add(child);
        }
        return arguments;
    }

    public abstract String getName();

    public abstract void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;
}
