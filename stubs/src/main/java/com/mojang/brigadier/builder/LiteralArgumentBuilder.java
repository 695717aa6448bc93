// Stand-in for Brigadier, which is not served here.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    /**
     * Public here; Brigadier keeps it protected and builds through literal().
     */
    public LiteralArgumentBuilder(String literal) {
        super(literal, null);
    }
}
