// Stand-in for Brigadier, which is not served here.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs typed lines against the registered trees: a line is split into words, each word must match a
 * child of the node before it that the source may use, a literal by name and an argument by parsing.
 */
public class CommandDispatcher<S> {
    private final Map<String, ArgumentBuilder<S, ?>> root = new LinkedHashMap<>();

    public void register(String alias, ArgumentBuilder<S, ?> node) {
        root.put(alias, node);
    }

    public int execute(String line, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        // Splits only on runs of spaces, with no quoted strings, and takes the first usable child
        // in insertion order; Brigadier reads with a StringReader and weighs every relevant child.
        ArgumentBuilder<S, ?> node = parse(List.of(line.trim().split(" +")), context);
        if (node.command == null) {
            // Brigadier reports this as an unknown command; the wording here is its own.
            throw new CommandSyntaxException("Incomplete command: " + line.trim());
        }
        return node.command.run(context);
    }

    /** The literals and argument suggestions that may follow the line, filtered by its last word. */
    public List<String> suggest(String line, S source) {
        CommandContext<S> context = new CommandContext<>(source);
        List<String> words = List.of(line.split(" ", -1));
        String typed = words.get(words.size() - 1);
        List<String> found = new ArrayList<>();
        try {
            ArgumentBuilder<S, ?> node = parse(words.subList(0, words.size() - 1), context);
            for (Map.Entry<String, ArgumentBuilder<S, ?>> child : (node == null ? root : node.children).entrySet()) {
                ArgumentBuilder<S, ?> next = child.getValue();
                if (!next.requirement.test(source)) continue;
                if (next.type == null) found.add(child.getKey());
                else if (next.suggestions != null) found.addAll(next.suggestions.getSuggestions(context, new SuggestionsBuilder()).join());
            }
        } catch (CommandSyntaxException e) {
            return List.of();
        }
        found.removeIf(suggestion -> !suggestion.regionMatches(true, 0, typed, 0, typed.length()));
        return found;
    }

    /** The node the words lead to (null for none), with the parsed arguments put into the context. */
    private ArgumentBuilder<S, ?> parse(List<String> words, CommandContext<S> context) throws CommandSyntaxException {
        Map<String, ArgumentBuilder<S, ?>> children = root;
        ArgumentBuilder<S, ?> node = null;
        for (String word : words) {
            node = match(children, word, context);
            children = node.children;
        }
        return node;
    }

    private ArgumentBuilder<S, ?> match(Map<String, ArgumentBuilder<S, ?>> children, String word, CommandContext<S> context)
            throws CommandSyntaxException {
        CommandSyntaxException refusal = new CommandSyntaxException("Unknown command at '" + word + "'");
        for (Map.Entry<String, ArgumentBuilder<S, ?>> child : children.entrySet()) {
            ArgumentBuilder<S, ?> node = child.getValue();
            if (!node.requirement.test(context.getSource())) continue;
            if (node.type == null) {
                if (child.getKey().equals(word)) return node;
                continue;
            }
            try {
                context.arguments.put(node.name, node.type.parse(word));
                return node;
            } catch (CommandSyntaxException e) {
                refusal = e;
            }
        }
        throw refusal;
    }
}
