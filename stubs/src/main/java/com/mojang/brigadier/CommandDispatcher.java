// Stand-in for Brigadier (stubs/): a tree of literal and argument builders walked word by word.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher<S> {

    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        // Registering a literal whose name is already used replaces the old tree here, whereas
        // Brigadier merges the new node's children into the existing one.
        roots.removeIf(node -> node instanceof LiteralArgumentBuilder<?> literal
                && literal.getLiteral().equals(command.getLiteral()));
        roots.add(command);
        return command;
    }

    /**
     * Words are separated by spaces. At each level a literal that the source may use wins;
     * otherwise the first argument whose type parses the word. A node the source may not use is
     * invisible, so the word is an unknown command.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        String trimmed = input.trim();
        if (trimmed.isEmpty()) {
            throw new CommandSyntaxException("Unknown or incomplete command");
        }
        CommandContext<S> context = new CommandContext<>(source);
        List<ArgumentBuilder<S, ?>> level = roots;
        ArgumentBuilder<S, ?> node = null;
        // Stray spaces are accepted here because the input is trimmed and split on runs of spaces,
        // while Brigadier expects exactly one space between arguments.
        for (String word : trimmed.split(" +")) {
            ArgumentBuilder<S, ?> next = null;
            for (ArgumentBuilder<S, ?> child : level) {
                if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)
                        && child.getRequirement().test(source)) {
                    next = child;
                    break;
                }
            }
            CommandSyntaxException argumentError = null;
            if (next == null) {
                for (ArgumentBuilder<S, ?> child : level) {
                    if (child instanceof RequiredArgumentBuilder<?, ?> argument && child.getRequirement().test(source)) {
                        try {
                            context.put(argument.getName(), argument.getType().parse(word));
                            next = child;
                            break;
                        } catch (CommandSyntaxException exception) {
                            argumentError = exception;
                        }
                    }
                }
            }
            if (next == null) {
                if (argumentError != null) {
                    throw argumentError;
                }
                throw new CommandSyntaxException(node == null ? "Unknown command: " + word
                        : "Incorrect argument for command: " + word);
            }
            node = next;
            level = next.getArguments();
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + trimmed);
        }
        return node.getCommand().run(context);
    }
}
