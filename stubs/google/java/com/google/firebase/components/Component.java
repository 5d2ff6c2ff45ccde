package com.google.firebase.components;

/**
 * Stand-in for Firebase's Component, with the one member IntoSetFactory calls: the factory
 * body of Component.intoSet, which hands back the value it was built with.
 */
public final class Component {

    public static Object _lambda$intoSet$3(Object value, ComponentContainer container) {
        return value;
    }

    private Component() {}
}
