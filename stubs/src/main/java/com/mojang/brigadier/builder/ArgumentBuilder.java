// Stand-in for Brigadier's ArgumentBuilder: one node of a command tree, with its requirement, children and command.
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    protected abstract T getThis();

    /** The node's name: the literal itself, or the argument's name. */
    public abstract String getName();

    /** The value of this node for the word, or null when a literal does not match it. */
    public abstract Object parse(String word) throws CommandSyntaxException;

    public T then(ArgumentBuilder<S, ?> child) {
        this.children.add(child);
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public List<ArgumentBuilder<S, ?>> getArguments() {
        return this.children;
    }

    public Predicate<S> getRequirement() {
        return this.requirement;
    }

    public Command<S> getCommand() {
        return this.command;
    }
}
