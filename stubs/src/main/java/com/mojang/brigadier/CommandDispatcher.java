// Stand-in for Brigadier's CommandDispatcher: keeps the command trees and runs a typed line.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Registering a second root with the same literal replaces the first, whereas Brigadier merges
 * both trees under one node. execute strips a leading slash and splits on any run of whitespace,
 * where Brigadier reads the line as given. A root whose requirement fails gives a permission
 * message here, while Brigadier treats it as an unknown command.
 */
public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.put(command.getLiteral(), command);
    }

    /**
     * Host-facing: runs one line (a leading '/' is optional) and returns the command's result.
     * Words are split on spaces; at each node a matching literal child wins over an argument
     * child, and a child whose {@code requires} fails is skipped.
     */
    public int execute(String line, S source) throws CommandSyntaxException {
        String command = line.strip();
        if (command.startsWith("/")) {
            command = command.substring(1).strip();
        }
        if (command.isEmpty()) {
            throw new CommandSyntaxException("Empty command");
        }
        String[] words = command.split("\\s+");
        LiteralArgumentBuilder<S> root = roots.get(words[0]);
        if (root == null) {
            throw new CommandSyntaxException("Unknown command: /" + words[0]);
        }
        if (!root.getRequirement().test(source)) {
            throw new CommandSyntaxException("You do not have permission to use /" + words[0]);
        }
        ArgumentBuilder<S, ?> node = root;
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 1; i < words.length; i++) {
            node = step(node, words[i], source, arguments);
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Incomplete command: /" + command + ", expected " + expected(node, source));
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private ArgumentBuilder<S, ?> step(ArgumentBuilder<S, ?> node, String word, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        List<ArgumentBuilder<S, ?>> children = visibleChildren(node, source);
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)) {
                return child;
            }
        }
        CommandSyntaxException firstError = null;
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                try {
                    arguments.put(argument.getName(), argument.getType().parse(word));
                    return child;
                } catch (CommandSyntaxException e) {
                    if (firstError == null) {
                        firstError = new CommandSyntaxException("Invalid " + argument.usage() + ": " + e.getMessage());
                    }
                }
            }
        }
        if (firstError != null) {
            throw firstError;
        }
        if (children.isEmpty()) {
            throw new CommandSyntaxException("Too many arguments: unexpected '" + word + "'");
        }
        throw new CommandSyntaxException("Unknown argument '" + word + "', expected " + expected(node, source));
    }

    private String expected(ArgumentBuilder<S, ?> node, S source) {
        List<String> usages = new ArrayList<>();
        for (ArgumentBuilder<S, ?> child : visibleChildren(node, source)) {
            usages.add(child.usage());
        }
        return usages.isEmpty() ? "nothing" : String.join(" or ", usages);
    }

    private List<ArgumentBuilder<S, ?>> visibleChildren(ArgumentBuilder<S, ?> node, S source) {
        List<ArgumentBuilder<S, ?>> visible = new ArrayList<>();
        for (ArgumentBuilder<S, ?> child : node.getChildren()) {
            if (child.getRequirement().test(source)) {
                visible.add(child);
            }
        }
        return visible;
    }
}
