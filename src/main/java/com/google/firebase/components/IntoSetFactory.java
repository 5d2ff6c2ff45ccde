/*
 * Component factory that returns one fixed instance on every create call, after passing that
 * instance and the container to a Component helper.
 */
package com.google.firebase.components;

public final class IntoSetFactory implements ComponentFactory {
    private final Object instance;

    public IntoSetFactory(Object instance) {
        this.instance = instance;
    }

    @Override
    public final Object create(ComponentContainer componentContainer) {
        Component._lambda$intoSet$3(this.instance, componentContainer);
        return this.instance;
    }
}
