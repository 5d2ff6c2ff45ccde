package com.google.firebase.components;

/**
 * Stand-in for Firebase's ComponentContainer, which a factory receives.
 */
public interface ComponentContainer {
}
