// Stand-in for Brigadier's LiteralCommandNode, not the real one: only what the mod and the stand-in server call.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

public class LiteralCommandNode<S> {

    private final String literal;
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final Map<String, LiteralCommandNode<S>> children = new HashMap<>();

    public LiteralCommandNode(String literal, Predicate<S> requirement, Command<S> command) {
        this.literal = literal;
        this.requirement = requirement;
        this.command = command;
    }

    public String getLiteral() {
        return literal;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Command<S> getCommand() {
        return command;
    }

    public LiteralCommandNode<S> getChild(String name) {
        return children.get(name);
    }

    /**
     * A same-named child replaces the old one here, whereas Brigadier merges its command and
     * children into the existing node.
     */
    public void addChild(LiteralCommandNode<S> node) {
        children.put(node.getLiteral(), node);
    }
}
