// Stand-in for Brigadier, which is not served here.
package com.mojang.brigadier.exceptions;

/** A typed line was refused; the message says why. */
public class CommandSyntaxException extends Exception {
    /**
     * Brigadier's takes an exception type and a message, not a string.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
