// Stand-in for Brigadier's CommandDispatcher (Brigadier is not served by any registry we reach).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

/**
 * Holds the registered command tree and runs a typed line down it.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    /**
     * Parses the line word by word down the tree, skipping nodes the source may not use, and runs
     * the command of the node it ends on. A line that matches no node, ends on a node without a
     * command, or holds a bad argument throws with a readable message.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        CommandContext<S> context = new CommandContext<>(source);
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') throw error("Incorrect argument for command", reader);
                reader.skip();
            }
            CommandNode<S> next = null;
            CommandSyntaxException failure = null;
            int start = reader.getCursor();
            // Takes the first child that parses; Brigadier tries a matching literal alone, else
            // all arguments.
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) continue;
                try {
                    if (child.parse(reader, context)) { next = child; break; }
                } catch (CommandSyntaxException e) { failure = e; }
                reader.setCursor(start);
            }
            if (next == null) throw failure != null ? failure : error("Unknown or incomplete command", reader);
            node = next;
        }
        if (node.getCommand() == null) throw error("Unknown or incomplete command", reader);
        return node.getCommand().run(context);
    }

    private static CommandSyntaxException error(String message, StringReader reader) {
        return new CommandSyntaxException(message + ", see below for error: "
                + reader.getString().substring(0, reader.getCursor()) + "<--[HERE]");
    }
}
